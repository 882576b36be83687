package app.accounting;

/**
 * Icon that draws the capital letter P through SymbolIcon.
 */
class LetterPIcon extends SymbolIcon {
    LetterPIcon() {
        super("P", true, null);
    }
}
