/*
 * Unpaid-history report job whose constructor keeps the company settings and opens
 * UnpaidHistoryDialog; createPage builds an UnpaidHistoryPage from the dialog's record.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class UnpaidHistoryReport extends ReportJob {

	/**
	 * Read by the dialog and the page for the client code width.
	 */
	CompanySettings config;

	public UnpaidHistoryReport(ApplicationWindow window, CompanySettings settings) {
		super(window, "Histórico de impagados");
		config = settings;
		new UnpaidHistoryDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		return new UnpaidHistoryPage(this, rectangle, connection, dataRow);
	}
}
