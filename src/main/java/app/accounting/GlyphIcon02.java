package app.accounting;

class GlyphIcon02 extends SymbolIcon {
    GlyphIcon02() {
        super("✕", true, null);
    }
}
