/*
 * Writes the entry-selection report as spreadsheet rows. The constructor runs the report's shared
 * stored-procedure query and writes the header row, then each advance call emits one movement row.
 * Header rows with a null FECHA carry the account code and name, which are remembered and repeated
 * on every following movement row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class EntrySelectionBody extends ReportRowWriter {

	private SQLQuery q;
	private boolean imps;
	private boolean docs;
	private String cuenta;
	private String nombre;

	final EntrySelectionReport report;

	EntrySelectionBody(EntrySelectionReport report, XlsxWriter out, Connection con, DataRow r) throws IOException, SQLException {
		super(out);
		this.report = report;
		imps = r.getBooleanByName("IMPUTACIONES");
		docs = r.getBooleanByName("DOCASIENTOS");
		q = report.buildQuery(con, r);

		write("Cuenta");
		write("Nombre");
		write("Fecha");
		write("Asiento");
		if(docs) write("Archivo");
		write("Apunte");
		write("Concepto");
		write("Documento");
		write("Debe");
		write("Haber");
		if(imps) write("Imputaci\u00f3n");
		write("Repaso");
		write("Contrapartida");
		endRow();
	}

	@Override
	public boolean advance() throws IOException {
		if(!q.hasNext()) return false;
		// A null FECHA marks an account header. The loop skips such rows while keeping their
		// CUENTA and NOMBRE, and returns false if the result set ends on one.
		while(q.get("FECHA") == null) {
			cuenta = q.getString("CUENTA");
			nombre = q.getString("NOMBRE");
			q.next();
			if(!q.hasNext()) return false;
		}
		write(cuenta);
		write(nombre);
		write(q.get("FECHA"));
		write(q.get("ASIENTO"));
		if(docs) write(q.get("DOCNUMERO"));
		write(q.get("LINEA"));
		write(q.get("CONCEP"));
		write(q.get("DOCUM"));
		write(q.getBigDecimal("DEBE"));
		write(q.getBigDecimal("HABER"));
		if(imps) write(q.get("IMPUTACION"));
		write(q.get("REPASO"));
		// On movement rows CUENTA is written last, under the Contrapartida heading.
		write(q.get("CUENTA"));
		endRow();
		q.next();
		return true;
	}
}
