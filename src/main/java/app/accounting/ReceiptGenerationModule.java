package app.accounting;

/**
 * Menu process that generates receipts from output VAT invoices; its window is built once here.
 */
public class ReceiptGenerationModule extends BaseAction {
    CompanySettings config;
    ReceiptsGenerator generator;

    public ReceiptGenerationModule(ApplicationWindow mainWindow, CompanySettings config) {
        super(mainWindow, "Generación de recibos desde facturas");
        this.config = config;
        // The generator is created with this module, after config has been assigned.
        this.generator = new ReceiptsGenerator(this);
    }
}
