/*
 * Starts the deferred VAT listing. It stores the company settings used for column formatting and
 * opens the options dialog. Each page is built by DeferredVatPage, with a footer whose subtitle
 * names the chosen type.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class DeferredVatReport extends ReportJob {

	CompanySettings vatRegistry;

	public DeferredVatReport(ApplicationWindow owner, CompanySettings vatRegistry) {
		super(owner, "Listado de IVA diferido");
		this.vatRegistry = vatRegistry;
		new DeferredVatDialog(this);
	}

	@Override public PageSource createPage(Rectangle pageBox, Connection dbc, DataRow row) throws SQLException {
		return new DeferredVatPage(this, pageBox, dbc, row);
	}

	@Override public PageSource createDefaultPage(Rectangle pageBox, Connection dbc, DataRow row) {
		String subtitle;
		// TIPO comes from the dialog's type choice, and any value other than the two codes fails
		// with AssertionError.
		if ("IVAREP".equals(row.getValueByName("TIPO")))
			subtitle = "Listado de IVA diferido repercutido";
		else if ("IVASOP".equals(row.getValueByName("TIPO")))
			subtitle = "Listado de IVA diferido soportado";
		else throw new AssertionError();
		return new PageFooter(pageBox, getOwnerName(), subtitle);
	}
}
