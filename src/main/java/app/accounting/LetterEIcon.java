package app.accounting;

/**
 * Icon that draws the capital letter E through SymbolIcon.
 */
class LetterEIcon extends SymbolIcon {
    LetterEIcon() {
        super("E", true, null);
    }
}
