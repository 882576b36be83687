/*
 * Lists accounts of one level in CUENTAS, optionally between two codes, with debit and credit up
 * to a date and filtered by balance. processArray reads seven positional parameters and builds a
 * query that sums each account's period columns. fetchRow takes the current balance from those
 * sums, asks the shared AccountBalanceQuery for the balance at the date, and returns the shared
 * resultRow for the first account that passes the filters, or null when none are left.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.RowTypedSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class TrialBalanceQuery extends RowTypedSession {

	@Override
	public void processArray(XArray params) throws SQLException {
		Iterator it = params.iterator();
		String from = (String)it.next();
		String to = (String)it.next();
		Integer level = (Integer)it.next();
		minDifference = (BigDecimal)it.next();
		maxDifference = (BigDecimal)it.next();
		date = XDate.get(it.next());
		includeZero = ((Boolean)it.next()).booleanValue();
		assert !it.hasNext();
		if (statement != null) statement.close();
		StringBuilder s = new StringBuilder();
		s.append("SELECT CODIGO,NOMBRE");
		s.append(",DEBE0");
		// Together with DEBE0 this sums fourteen columns, DEBE0 through DEBE13; HABER is built the
		// same way.
		for (int i = 1 ; i < 14; ++i) s.append("+DEBE" + i);
		s.append(",HABER0");
		for (int i = 1 ; i < 14; ++i) s.append("+HABER" + i);
		s.append(" FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
		// Both bounds are exclusive, and they are bound after the level, in this order.
		if (from != null) s.append(",CODIGO>?");
		if (to != null) s.append(",CODIGO<?");
		statement = prepare(s.toString());
		if (balance == null) {
			balance = new AccountBalanceQuery();
			balance.attach(this);
		}
		int param = 1;
		statement.setObject(param++, level);
		if (from != null) statement.setObject(param++, from);
		if (to != null) statement.setObject(param++, to);
		resultSet = statement.executeQuery();
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		while (resultSet.next()) {
			int column = 1;
			String account = resultSet.getString(column++);
			String name = resultSet.getString(column++);
			BigDecimal debit = resultSet.getBigDecimal(column++);
			BigDecimal credit = resultSet.getBigDecimal(column++);
			// ACTUAL is debit minus credit over all fourteen columns, without regard to the date.
			BigDecimal currentBalance = debit.subtract(credit);
			balance.computeBalance(account, date);
			SQLRow result = balance.fetchRow();
			// Debit and credit are replaced by the date-bounded figures in columns 1 and 2, so the
			// DEBE and HABER columns report these rather than the CUENTAS sums.
			debit = result.getBigDecimal(1);
			credit = result.getBigDecimal(2);
			BigDecimal balance = debit.subtract(credit);
			// Both bounds are inclusive; e.g. with minDifference 0, no maximum and includeZero
			// false, a balance of -5 or 0 is skipped and 12 is returned.
			if ((!includeZero && (balance.signum() == 0))
					|| ((minDifference != null) && (balance.compareTo(minDifference) < 0))
					|| ((maxDifference != null) && (balance.compareTo(maxDifference) > 0))) {
				continue;
			}
			column = 1;
			// Values are set by position, matching the order of the columns added to rowType.
			resultRow.set(column++, account);
			resultRow.set(column++, name);
			resultRow.set(column++, debit);
			resultRow.set(column++, credit);
			resultRow.set(column++, balance);
			resultRow.set(column++, currentBalance);
			return resultRow;
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(statement);
		statement = null;
		resultSet = null;
		closeQuietly(balance);
	}

	private PreparedStatement statement;
	private ResultSet resultSet;
	private AccountBalanceQuery balance;
	private XDate date;
	private BigDecimal minDifference, maxDifference;
	private boolean includeZero;

	private final SQLRow resultRow = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("CODIGO", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("DEBE", Types.DECIMAL);
		rowType.add("HABER", Types.DECIMAL);
		rowType.add("SALDO", Types.DECIMAL);
		rowType.add("ACTUAL", Types.DECIMAL);
	}
}
