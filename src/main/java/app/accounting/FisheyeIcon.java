package app.accounting;

/**
 * Symbol icon drawn from the single character ◉.
 */
class FisheyeIcon extends SymbolIcon {
    FisheyeIcon() {
        super("◉", true, null);
    }
}
