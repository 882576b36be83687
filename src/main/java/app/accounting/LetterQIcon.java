package app.accounting;

/**
 * Icon that draws the capital letter Q through SymbolIcon.
 */
class LetterQIcon extends SymbolIcon {
    LetterQIcon() {
        super("Q", true, null);
    }
}
