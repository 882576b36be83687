/*
 * Streams the VAT register into a spreadsheet through ReportRowWriter. The constructor opens the
 * register query and writes the heading row. Each advance call writes the current query line, then
 * moves the query forward. The IVASOP regime adds a subject-type column and a trailing RECC
 * column. Surcharge headings switch to "IVA no deducible" under the same settings test the printed
 * register uses.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writes one export row per register line: a header row first, then one row per query line. The
 * column set depends on the regime returned by registryType.
 */
class VatRowSource extends ReportRowWriter {
	final VatRegisterReport owner;
	private SQLQuery query;
	private String regime;
	private String docType;

	VatRowSource(VatRegisterReport report, XlsxWriter cursor, Connection con, DataRow filter) throws IOException, SQLException {
		super(cursor);
		owner = report;
		// The query is opened before registryType is called, and advance() reads from it without
		// reopening it.
		query = report.runRegisterQuery(con, filter, false);
		regime = report.registryType(filter);
		boolean full = regime.equals("IVASOP") && !report.vatRegistry.getVatSettings().isRequiresEquivalence();
		String concept = full ? "IVA no deducible" : "recargo";

		write((Object) "Número");
		write((Object) "Fecha");
		write((Object) "Fecha operación");
		if (regime.equals("IVASOP")) {
			write((Object) "Tipo sujeto");
			write((Object) "Sujeto");
			write((Object) "Nombre sujeto");
		} else {
			write((Object) "Cliente");
			write((Object) "Nombre cliente");
		}
		write((Object) "Documento");
		write((Object) "NIF");
		write((Object) "Archivo");
		write((Object) "Base imponible IVA");
		write((Object) "% IVA");
		write((Object) "Importe IVA");
		write((Object) ("Base imponible " + concept));
		write((Object) ("% " + concept));
		write((Object) ("Importe " + concept));
		write((Object) "Total");
		if (regime.equals("IVASOP"))
			write((Object) "RECC");
		endRow();
	}

	@Override
	public boolean advance() throws IOException {
		if (!query.hasNext())
			return false;

		write(query.get("NUMERO"));
		write(query.get("FECHA"));
		write(query.get("FECHAOPE"));
		if (regime.equals("IVASOP"))
			write(query.get("CONTIP"));
		write(query.get("CONCOD"));
		write(query.get("NOMBRE"));
		String document = query.getString("DOCUMENTO");
		// The document cell falls back to IDFACTURA when DOCUMENTO is null.
		write(document != null ? document : query.get("IDFACTURA"));
		write((Object) VatBookQuery.getTaxId(query));
		write((Object) formatNumber(query.getString("CODIGO")));
		write(query.get("IVABIM"));
		write(query.get("IVAPOR"));
		write(query.get("IVAIMP"));
		write(query.get("RECBIM"));
		write(query.get("RECPOR"));
		write(query.get("RECIMP"));
		// IVANUL rows show "Registro anulado" instead of the total.
		if (query.getBoolean("IVANUL"))
			write((Object) "Registro anulado");
		else
			write(query.get("TOTAL"));

		// RECC

		if (regime.equals("IVASOP")) {
			// docType is a field that is updated only on rows with a FECHA, so rows without one
			// repeat the previous value. A RECC other than null, P or F throws AssertionError.
			if (query.get("FECHA") != null) {
				String recc = query.getString("RECC");
				if (recc == null)
					docType = null;
				else if ("P".equals(recc))
					docType = "Pago";
				else if ("F".equals(recc))
					docType = "Factura";
				else
					throw new AssertionError();
			}
			write((Object) docType);
		}

		endRow();
		query.next();
		return true;
	}

	/**
	 * Pads the part after the last period to six digits by adding 1000000 and dropping the leading
	 * digit, so "WW.42" becomes "WW.000042". A null string, one without a period, or one with a
	 * non-numeric suffix comes back unchanged.
	 */
	private String formatNumber(String s) {
		if (s == null)
			return s;
		int period = s.lastIndexOf(".");
		if (period == -1)
			return s;
		String prefix = s.substring(0, period);
		String suffix = s.substring(period + 1);
		Integer value;
		try {
			value = Integer.parseInt(suffix) + 1000000;
		} catch (NumberFormatException e) {
			return s;
		}
		return prefix + "." + value.toString().substring(1);
	}

}
