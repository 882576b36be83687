package app.accounting;

class GlyphIcon01 extends SymbolIcon {
    GlyphIcon01() {
        super("✓", true, null);
    }
}
