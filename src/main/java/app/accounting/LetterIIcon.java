package app.accounting;

/**
 * Draws a lowercase i, unlike the capitals of the other letter icons.
 */
class LetterIIcon extends SymbolIcon {
    LetterIIcon() {
        super("i", true, null);
    }
}
