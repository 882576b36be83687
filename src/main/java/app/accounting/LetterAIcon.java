package app.accounting;

/**
 * Icon that draws the capital letter A through SymbolIcon.
 */
class LetterAIcon extends SymbolIcon {
    LetterAIcon() {
        super("A", true, null);
    }
}
