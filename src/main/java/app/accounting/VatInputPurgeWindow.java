package app.accounting;

/**
 * Purge of input VAT (received invoices) of earlier fiscal years, optionally of one supplier or
 * creditor only, through the DEPURAR_IVA procedure.
 */
public class VatInputPurgeWindow extends BaseAction {

    public VatInputPurgeWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Depuración de IVA soportado");
        // false builds the received side: the contact type can be chosen and is sent to
        // DEPURAR_IVA.
        new VatOutputPurgeWindow.Panel(this, settings, false);
    }
}
