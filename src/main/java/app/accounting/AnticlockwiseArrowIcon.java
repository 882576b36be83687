package app.accounting;

/**
 * Icon drawn from the single character ↶.
 */
class AnticlockwiseArrowIcon extends SymbolIcon {
    AnticlockwiseArrowIcon() {
        super("↶", true, null);
    }
}
