package app.accounting;

/**
 * Configures the inherited navigation drawing with its own image name and both boolean flags
 * false.
 */
class NextIcon extends NavigationIcon {
    NextIcon() {
        super("siguiente.png", false, false);
    }
}
