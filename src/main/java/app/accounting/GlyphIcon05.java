package app.accounting;

class GlyphIcon05 extends SymbolIcon {
    GlyphIcon05() {
        super("i", true, null);
    }
}
