package app.accounting;

class GlyphIcon08 extends SymbolIcon {
    GlyphIcon08() {
        super("E", true, null);
    }
}
