/*
 * Drives the VAT register report in portrait. It stores company settings, opens its options
 * dialog, and builds the footer from the dialog's title, date, first page and margin fields. Page
 * output and spreadsheet output are handed to separate classes.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class VatRegisterReport extends ReportJob {

	CompanySettings vatRegistry;

	public VatRegisterReport(ApplicationWindow owner, CompanySettings vatRegistry) {
		super(owner, "Listado del registro de IVA");
		this.vatRegistry = vatRegistry;
		setLandscape(false);
		new VatRegisterReportDialog(this);
	}

	@Override public PageSource createDefaultPage(Rectangle pageBox, Connection dbc, DataRow row) {
		// PAGINI and MARGENIZQ are read as ints; the dialog defaults them to 1 and to the company
		// settings' counter.
		return new PageFooter(pageBox, getOwnerName(), row.getStringByName("TITULO"), row.getDate("FECHAINF"),
				row.getIntByName("PAGINI"), row.getIntByName("MARGENIZQ"));
	}

	@Override public PageSource createPage(Rectangle pageBox, Connection dbc, DataRow row) throws SQLException {
		return new VatReportPages(this, pageBox, dbc, row);
	}

	@Override public ReportRowWriter createDataReader(XlsxWriter cursor, Connection dbc, DataRow row) throws IOException, SQLException {
		return new VatRowSource(this, cursor, dbc, row);
	}

	/**
	 * Runs INF_IVA_REGISTRO with the start date, end date, register code and form flag, and
	 * returns the query already run. The counter keeps parameters 1 to 4 in the procedure's order.
	 */
	SQLQuery runRegisterQuery(Connection dbc, DataRow row, boolean form) throws SQLException {
		SQLQuery query = new SQLQuery(dbc, "CALL INF_IVA_REGISTRO (?,?,?,?)");
		int i = 1;
		query.set(i++, row.getValueByName("FECHAINI"));
		query.set(i++, row.getValueByName("FECHAFIN"));
		query.set(i++, registryType(row));
		query.set(i++, form);
		query.run();
		return query;
	}

	/**
	 * Maps the dialog's register label to the procedure code. The text must match the labels in
	 * VatRegisterReportDialog exactly; anything else fails with AssertionError.
	 */
	final String registryType(DataRow row) {
		String type = row.getStringByName("REGISTRO");
		if (type.equals("Facturas expedidas"))
			return "IVAREP";
		else if (type.equals("Facturas recibidas"))
			return "IVASOP";
		else
			throw new AssertionError();
	}
}
