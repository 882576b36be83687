/*
 * Report job that opens its parameter panel on construction and builds printed pages through
 * Model369SummaryPage and spreadsheet rows through VatRowReader.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class Model369Report extends ReportJob {

	public Model369Report(ApplicationWindow mainWindow) {
		super(mainWindow, "Liquidación de IVA - Modelo 369");
		new Model369ParamsPanel(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize, Connection conn, DataRow args) throws SQLException {
		return new Model369SummaryPage(this, pageSize, conn, args);
	}

	@Override
	public ReportRowWriter createDataReader(XlsxWriter cursor, Connection conn, DataRow args) throws IOException, SQLException {
		return new VatRowReader(this, cursor, conn, args);
	}

	SQLQuery prepareQuery(Connection conn, DataRow args, boolean showDetail) throws SQLException {
		// The stored procedure takes the start date, the end date and the detail flag, in that
		// order; the query is returned already run.
		SQLQuery q = new SQLQuery(conn, "CALL INF_IVA_369 (?,?,?)");
		int i = 1;
		q.set(i++, args.getValueByName("FECHAINI"));
		q.set(i++, args.getValueByName("FECHAFIN"));
		q.set(i++, showDetail);
		q.run();
		return q;
	}
}
