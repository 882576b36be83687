package app.accounting;

class GlyphIcon16 extends SymbolIcon {
    GlyphIcon16() {
        super("*", true, null);
    }
}
