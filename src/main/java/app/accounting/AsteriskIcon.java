package app.accounting;

/**
 * SymbolIcon for the "*" character, built like AtSignIcon with true and null.
 */
class AsteriskIcon extends SymbolIcon {
    AsteriskIcon() {
        super("*", true, null);
    }
}
