/*
 * Writes the forecast-payments report as spreadsheet rows. The constructor binds and runs the
 * query held by the owning report task and writes the header row, then each advance call emits one
 * row until the result set is exhausted.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Generador del informe de pagos previstos.
 * 
 */
class PrepaidPaymentsBody extends ReportRowWriter {

	final PrepaidPaymentsReport report;

	PrepaidPaymentsBody(PrepaidPaymentsReport report, XlsxWriter cursor) throws IOException, SQLException {
		super(cursor);
		this.report = report;
		// Llamar al SP para obtener el recordset
		SQLQuery q= report.getQuery();
		// The query is bound here with an empty XArray as its single argument and run before any
		// row is read.
		q.set(1, new XArray());
		q.run();
		write("Fecha vencimiento");
		write("C\u00f3digo");
		write("Descripci\u00f3n");
		write("Descripci\u00f3n 2");
		write("Fecha fin");
		write("Banco");
		write("Tipo gesti\u00f3n");
		write("Importe");
		endRow();
	}

	@Override
	public boolean advance() throws IOException {
		// The query is the one stored on the report by createQuery, and it is reached through
		// getQuery.
		SQLQuery q= report.getQuery();
		if(!q.hasNext()) return false;
		write(q.get("FECHAVEN"));
		write(q.get("CODIGO"));
		write(q.get("NOMBRE"));
		write(q.get("NOMBRE2"));
		write(q.get("FECHAFIN"));
		write(q.get("BANCO"));
		write(q.get("GESTIPO"));
		write(q.get("IMPORTE"));
		endRow();
		q.next();
		return true;
	}
}
