package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Balance check report: prints the balances and the accounts not
 * assigned to any heading.
 */
public class BalanceCheckReport extends ReportJob
{
	public BalanceCheckReport(ApplicationWindow owner)
	{
		// The title is the report name passed to the base job.
		super(owner, "Listado de comprobación de balances");
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection dc, DataRow dv) throws SQLException
	{
		return new UnassignedAccountsPage(this, bounds, dc);
	}
}
