package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Report of journal entries whose debit and credit do not match,
 * or that have no lines at all.
 */
public class UnbalancedEntriesReport extends ReportJob
{
	public UnbalancedEntriesReport(ApplicationWindow owner)
	{
		// The title is the report name passed to the base job.
		super(owner, "Listado de descuadres");
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection dc, DataRow dv) throws SQLException
	{
		return new UnbalancedEntriesPage(this, bounds, dc);
	}
}
