package app.accounting;

class ExclamationMarkIcon extends SymbolIcon {
    ExclamationMarkIcon() {
        // Same SymbolIcon arguments as EllipsisIcon; only the character differs.
        super("!", true, null);
    }
}
