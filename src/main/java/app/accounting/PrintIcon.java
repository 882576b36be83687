package app.accounting;

/**
 * Configures the inherited print drawing with true, its own image name and 16.
 */
class PrintIcon extends BasePrintIcon {
    PrintIcon() {
        super(true, "imprimir16.png", 16);
    }
}
