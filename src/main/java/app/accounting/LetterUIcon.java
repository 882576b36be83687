package app.accounting;

/**
 * Icon that draws the capital letter U through SymbolIcon.
 */
class LetterUIcon extends SymbolIcon {
    LetterUIcon() {
        super("U", true, null);
    }
}
