package app.accounting;

class GlyphIcon04 extends SymbolIcon {
    GlyphIcon04() {
        super("?", true, null);
    }
}
