package app.accounting;

class GlyphIcon18 extends SymbolIcon {
    GlyphIcon18() {
        super("◉", true, null);
    }
}
