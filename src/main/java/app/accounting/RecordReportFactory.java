/*
 * Supplies one RecordReportPage per run, giving it the CardForm whose layout, procedure name and
 * fill callbacks drive the per-record printout.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

class RecordReportFactory extends ReportTask {

	final CardForm form;

	RecordReportFactory(CardForm cardForm, DataRow dataRow) {
		super(cardForm, dataRow);
		form = cardForm;
	}

	@Override
	public PageSource createPages(Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		return new RecordReportPage(this, rectangle, connection, dataRow);
	}
}
