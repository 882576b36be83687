package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
	Balance de Sumas y Saldos.
	rowType:
	CODIGO: CUENTAS.CODIGO.
	NOMBRE: CUENTAS.NOMBRE.
	DEBE,HABER: Saldos entre la fecha inicial y la final.
	DEBETOT,HABERTOT: Suma de DEBE0..DEBE13 y HABER0..HABER13 de CUENTAS.
*/
public class TrialBalance extends client.jdbc.RowTypedSession {
	private static final SQLRowType columns = new SQLRowType();

	static {
		columns.add("CODIGO", Types.CHAR);
		columns.add("NOMBRE", Types.CHAR);
		columns.add("DEBE", Types.DECIMAL);
		columns.add("HABER", Types.DECIMAL);
		columns.add("DEBETOT", Types.DECIMAL);
		columns.add("HABERTOT", Types.DECIMAL);
	}

	/** La fecha inicial, o null. */
	private XDate startDate;
	/** La fecha final, o null. */
	private XDate endDate;
	/** La consulta, o null. */
	private PreparedStatement statement;
	/** El ResultSet, o null. */
	private ResultSet resultSet;
	/** El objeto para computar los saldos. */
	private AccountBalanceQuery balanceCalc;
	/** Para devolver la fila actual.  */
	private final SQLRow outputRow = newRowOf(columns);

	public TrialBalance() {}

	@Override
	public void processArray (final XArray args) throws SQLException {
		Iterator<?> it = args.iterator();
		final String startCode = (String)it.next();
		final String endCode = (String)it.next();
		final Integer level = (Integer)it.next();
		startDate = XDate.get(it.next());
		endDate = XDate.get(it.next());

		assert !it.hasNext();

		// Closing first releases the previous statement and balance query, so one instance can be
		// reused for several runs.
		close();

		// El saldo anterior se toma al día previo a la fecha inicial.
		if (startDate != null) {
			GregorianCalendar tmp = new GregorianCalendar();
			tmp.setTime(startDate);
			tmp.add(Calendar.DAY_OF_MONTH, -1);
			startDate = new XDate(tmp);
		}

		if (balanceCalc == null) {
			balanceCalc = new AccountBalanceQuery();
			balanceCalc.attach(this);
		}

		StringBuilder query = new StringBuilder();
		query.append("SELECT CODIGO,NOMBRE");
		query.append(",DEBE0");
		// Builds the expression DEBE0+DEBE1+...+DEBE13, one per period column 0 to 13. The loop
		// from 1 to 13 must match the column names in CUENTAS.
		for (int i = 1; i < 14; i++) query.append("+DEBE" + i);
		query.append(",HABER0");
		for (int i = 1; i < 14; i++) query.append("+HABER" + i);
		// The placeholders are numbered in the same order they are appended: level first, then
		// start code, then end code only when present.
		query.append(" FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
		if (startCode != null) query.append(",CODIGO>?");
		if (endCode != null) query.append(",CODIGO<?");
		statement = prepare(query.toString());
		int i = 1;
		statement.setObject(i++, level);
		if (startCode != null) statement.setObject(i++, startCode);
		if (endCode != null) statement.setObject(i++, endCode);
		resultSet = statement.executeQuery();
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		for (;;) {
			if (!resultSet.next()) return null;
			int i = 1;
			String code = resultSet.getString(i++);
			String name = resultSet.getString(i++);
			// Movimientos acumulados.
			BigDecimal sumDebe = resultSet.getBigDecimal(i++);
			BigDecimal sumHaber = resultSet.getBigDecimal(i++);
			// Totales acumulados.
			balanceCalc.computeBalance(code, endDate);
			SQLRow balance = balanceCalc.fetchRow();
			BigDecimal endDebe = balance.getBigDecimal(1);
			BigDecimal endHaber = balance.getBigDecimal(2);
			// Descontar el saldo anterior a la fecha inicial.
			if (startDate != null) {
				balanceCalc.computeBalance(code, startDate);
				balance = balanceCalc.fetchRow();
				endDebe = endDebe.subtract(balance.getBigDecimal(1));
				endHaber = endHaber.subtract(balance.getBigDecimal(2));
			}
			// Omitir las cuentas sin movimientos.
			if (sumDebe.signum() == 0 && sumHaber.signum() == 0) continue;

			i = 1;
			outputRow.set(i++, code);
			outputRow.set(i++, name);
			outputRow.set(i++, endDebe);
			outputRow.set(i++, endHaber);
			outputRow.set(i++, sumDebe);
			outputRow.set(i++, sumHaber);
			// The same row object is returned on every call; a caller must copy it before fetching
			// the next one.
			return outputRow;
		}
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(statement);
		statement = null;
		resultSet = null;
		closeQuietly(balanceCalc);
	}
}
