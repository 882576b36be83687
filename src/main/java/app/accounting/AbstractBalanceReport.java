/*
 * Base for monthly balance reports. Subclasses fill twelve monthly balances through
 * computeMonthly, which BalanceChartPage turns into the printed page and MonthlyBalanceSheet into
 * spreadsheet rows, and getCaption supplies the chart subtitle.
 */
package app.accounting;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class AbstractBalanceReport extends ReportJob {
	
	public AbstractBalanceReport(ApplicationWindow owner, String title) {
		super(owner,title);
	}

	/**
	 * The arrays have 13 slots, and the callers shown read slots 1 to 12 for the months.
	 */
	protected abstract void computeMonthly(Connection connection, DataRow params, int[] months, BigDecimal[] balances,
			BigDecimal[] prevBalances) throws SQLException;

	protected abstract String getCaption(DataRow p);
	
	@Override
	public PageSource createDefaultPage(
		Rectangle contentBounds, Connection connection, DataRow p) {
		
		return new PageFooter(contentBounds, getOwnerName(), p.getStringByName("TITULO"));
	}
	
	@Override
	public PageSource createPage(
		final Rectangle rectangle,
		final Connection connection, 
		final DataRow params) throws SQLException {
		
		return new BalanceChartPage(this, rectangle, connection, params);
	}
	
	@Override
	public ReportRowWriter createDataReader(
		final XlsxWriter writer,
		final Connection connection, 
		final DataRow params)
		throws IOException, SQLException {
		
		return new MonthlyBalanceSheet(this, writer, connection, params);
	}

	/**
	 * Adds len consecutive entries starting at from, e.g. from 4 with len 3 gives
	 * balances[4]+balances[5]+balances[6].
	 */
	static BigDecimal sumRange(BigDecimal[] balances, int from, int len) {
		BigDecimal sum = balances[from];
		for (int i = 1; i < len; i++) sum = sum.add(balances[from+i]);
		return sum;
	}

}
