package app.accounting;

/**
 * SymbolIcon for the "@" character, built like AsteriskIcon with true and null.
 */
class AtSignIcon extends SymbolIcon {
    AtSignIcon() {
        super("@", true, null);
    }
}
