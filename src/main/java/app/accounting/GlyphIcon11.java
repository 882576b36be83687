package app.accounting;

class GlyphIcon11 extends SymbolIcon {
    GlyphIcon11() {
        super("D", true, null);
    }
}
