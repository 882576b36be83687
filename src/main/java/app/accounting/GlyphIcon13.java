package app.accounting;

class GlyphIcon13 extends SymbolIcon {
    GlyphIcon13() {
        super("@", true, null);
    }
}
