package app.accounting;

/**
 * Configures the inherited process drawing with true, its own image name and 16.
 */
class ProcessIcon extends BaseProcessIcon {
    ProcessIcon() {
        super(true, "proceso.png", 16);
    }
}
