package app.accounting;

/**
 * Icon that shows the infinity sign through SymbolIcon.
 */
class InfinityIcon extends SymbolIcon {
    InfinityIcon() {
        super("∞", true, null);
    }
}
