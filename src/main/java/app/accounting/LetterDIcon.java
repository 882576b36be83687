package app.accounting;

/**
 * Icon that draws the capital letter D through SymbolIcon.
 */
class LetterDIcon extends SymbolIcon {
    LetterDIcon() {
        super("D", true, null);
    }
}
