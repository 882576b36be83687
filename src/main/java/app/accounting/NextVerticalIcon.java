package app.accounting;

/**
 * Configures the inherited navigation drawing with its own image name, the first flag false and
 * the second true.
 */
class NextVerticalIcon extends NavigationIcon {
    NextVerticalIcon() {
        super("siguiente_v.png", false, true);
    }
}
