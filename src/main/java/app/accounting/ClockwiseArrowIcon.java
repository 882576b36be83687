package app.accounting;

class ClockwiseArrowIcon extends SymbolIcon {
    ClockwiseArrowIcon() {
        super("↻", true, null);
    }
}
