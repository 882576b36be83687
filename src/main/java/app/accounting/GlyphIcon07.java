package app.accounting;

class GlyphIcon07 extends SymbolIcon {
    GlyphIcon07() {
        super("U", true, null);
    }
}
