package app.accounting;

class GlyphIcon06 extends SymbolIcon {
    GlyphIcon06() {
        super("!", true, null);
    }
}
