package app.accounting;

class GlyphIcon12 extends SymbolIcon {
    GlyphIcon12() {
        super("∞", true, null);
    }
}
