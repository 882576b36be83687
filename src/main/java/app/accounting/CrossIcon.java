package app.accounting;

class CrossIcon extends SymbolIcon {
    CrossIcon() {
        // The cross is the ✕ character handed to SymbolIcon; this class adds nothing else.
        super("✕", true, null);
    }
}
