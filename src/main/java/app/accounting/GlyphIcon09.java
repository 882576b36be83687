package app.accounting;

class GlyphIcon09 extends SymbolIcon {
    GlyphIcon09() {
        super("A", true, null);
    }
}
