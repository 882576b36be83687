/*
 * Writes the owner report's VAT summary query to a spreadsheet. The constructor prepares the query
 * and writes a header row; each advance call writes one result row and moves the query on,
 * returning false once the rows run out.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class VatRowReader extends ReportRowWriter {

	private SQLQuery query;

	final Model369Report owner;

	VatRowReader(Model369Report report, XlsxWriter cursor, Connection connection, DataRow dataRow)
	 throws IOException, SQLException {
		super(cursor);
		owner = report;
		query = owner.prepareQuery(connection, dataRow, false);
		addColumn("Título");
		addColumn("País");
		addColumn("% IVA");
		addColumn("Base imponible");
		addColumn("Cuota");
		endRow();
	}

	@Override
	public boolean advance()
	 throws IOException {
		if (!query.hasNext())
			return false;
		write(query.get("TITULO"));
		write(query.get("PAIS"));
		write(query.get("IVAPOR"));
		write(query.get("IVABIM"));
		write(query.get("IVAIMP"));
		endRow();
		query.next();
		return true;
	}
}
