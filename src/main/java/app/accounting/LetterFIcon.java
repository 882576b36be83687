package app.accounting;

/**
 * Icon that draws the capital letter F through SymbolIcon.
 */
class LetterFIcon extends SymbolIcon {
    LetterFIcon() {
        super("F", true, null);
    }
}
