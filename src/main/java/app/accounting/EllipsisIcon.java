package app.accounting;

class EllipsisIcon extends SymbolIcon {
    EllipsisIcon() {
        // A single ellipsis character, not three dots.
        super("…", true, null);
    }
}
