package app.accounting;

class GlyphIcon17 extends SymbolIcon {
    GlyphIcon17() {
        super("↻", true, null);
    }
}
