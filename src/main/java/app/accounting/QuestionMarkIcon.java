package app.accounting;

class QuestionMarkIcon extends SymbolIcon {
    QuestionMarkIcon() {
        // An icon showing a question mark.
        super("?", true, null);
    }
}
