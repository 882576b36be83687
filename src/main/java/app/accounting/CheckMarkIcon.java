package app.accounting;

class CheckMarkIcon extends SymbolIcon {
    CheckMarkIcon() {
        super("✓", true, null);
    }
}
