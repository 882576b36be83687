/*
 * Report-style window whose content is an InvoiceReportFormat, plus a list dialog over the
 * FORIVAREP table.
 */
package app.accounting;

public class VatOutputWindow extends ReportStyleWindow {

    public VatOutputWindow(ApplicationWindow mainWindow) {
        super(mainWindow, "Formatos de IVA repercutido");
        new InvoiceReportFormat(this);
    }

    public static QueryDialog buildListDefinition(ApplicationWindow mainWindow) {
        return new QueryDialog(mainWindow,
                "Formatos de IVA repercutido", "FORIVAREP", 2, 40);
    }
}
