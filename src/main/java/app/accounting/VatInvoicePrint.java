/*
 * Shows the print setup dialog and, if the user accepts it, starts a VatInvoiceData task with the
 * invoice, amount, duplicate flag and the dialog's format and copies values. Document names join
 * year, series and number: year 7, series A and number 15 give Factura_7-A-15.
 */
package app.accounting;

import java.math.BigDecimal;

public class VatInvoicePrint extends ReportJob {
	private VatPrintSetup printSetup;

	public VatInvoicePrint(ApplicationWindow owner) {
		super(owner, "Impresión de IVA repercutido");
		resetMargins();
		printSetup = new VatPrintSetup(this, owner);
	}

	public void print(DataRow invoice, BigDecimal amount, boolean duplicate) {
		printSetup.showCentered();
		if (printSetup.isAccepted()) {
			Integer format = printSetup.format.getValue();
			Integer printCopies = printSetup.copies.getValue();
			new VatInvoiceData(this, invoice, amount, duplicate, format, printCopies).start();
		}
	}

	@Override
	public String getDocumentName(DataRow r) {
		Integer year = r.getInteger("ANYO");
		String series = r.getStringByName("SERIE");
		Integer number = r.getInteger("NUMERO");
		return "Factura_" + year + "-" + series + "-" + number;
	}

}
