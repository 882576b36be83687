/*
 * Writes the report's query to a spreadsheet writer as plain rows. The constructor writes one
 * header row of labels. Each call to advance writes one data row and moves the cursor, and returns
 * false once rows run out.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Vuelcos del resultado a un fichero destino sin formato.
 */

class ListRowSource extends ReportRowWriter {

	private SQLQuery query;
	private Map columnLabels;

	final ListReport report;

	ListRowSource( ListReport reporting, XlsxWriter out, Connection con,
			DataRow brow) throws IOException, SQLException {

		super( out);
		columnLabels = new LinkedHashMap();
		report = reporting;
		query = report.buildQuery( con, brow);

		columnLabels.put( "CODIGO", "Código");
		columnLabels.put( "NOMBRE", "Nombre");
		// Subclasses add their extra columns here. The map keeps insertion order, so the header
		// labels and the values read in advance come out in the same order.
		report.addExtraColumns( columnLabels);

		for (String label : (Collection<String>)columnLabels.values()) {
			write( label);
			}

		endRow();
		}

	@Override
	public boolean advance() throws IOException {

		if (!query.hasNext()) return false;

		for (String key : (Set<String>)columnLabels.keySet()) {
			write( query.get( key));
			}

		endRow();
		query.next();
		return true;
		}

	} // ListRowSource
