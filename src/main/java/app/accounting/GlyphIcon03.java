package app.accounting;

class GlyphIcon03 extends SymbolIcon {
    GlyphIcon03() {
        super("↶", true, null);
    }
}
