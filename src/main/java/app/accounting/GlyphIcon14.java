package app.accounting;

class GlyphIcon14 extends SymbolIcon {
    GlyphIcon14() {
        super("Q", true, null);
    }
}
