package app.accounting;

class GlyphIcon15 extends SymbolIcon {
    GlyphIcon15() {
        super("P", true, null);
    }
}
