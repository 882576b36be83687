package app.accounting;

class GlyphIcon10 extends SymbolIcon {
    GlyphIcon10() {
        super("…", true, null);
    }
}
