package app.accounting;

class GlyphIcon19 extends SymbolIcon {
    GlyphIcon19() {
        super("F", true, null);
    }
}
