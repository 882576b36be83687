/*
 * Writes the monthly balances as spreadsheet rows: a header row with 'Mes', an optional
 * previous-year column and the year, then one row for each month from slots 1 to 12.
 */
package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

class MonthlyBalanceSheet extends ReportRowWriter {
    final AbstractBalanceReport report;
	MonthlyBalanceSheet(AbstractBalanceReport report, final XlsxWriter out, final Connection connection, final DataRow params)
		throws IOException, SQLException {
		
		super(out);
        this.report = report;
		boolean previousIncluded = params.getBooleanByName("ANTERIOR");
		int[] months = new int[13];
		BigDecimal[] balances = new BigDecimal[13];
		BigDecimal[] prevBalances = new BigDecimal[13];
		report.computeMonthly(connection,params,months,balances,prevBalances);
		write("Mes");
		if (previousIncluded) write("Saldo " + (params.getIntByName("ANYO") - 1));
		write("Saldo " + params.getValueByName("ANYO"));
		endRow();
		for (int i = 1; i < 13; i++) {
			write(XDate.getMes(months[i]));
			if (previousIncluded) write(prevBalances[i]);
			write(balances[i]);
			endRow();
		}
	}

	/**
	 * Every row is written in the constructor, so there is nothing left to advance to.
	 */
	@Override
	public boolean advance() { return false; }
}
