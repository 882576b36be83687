/*
 * Computes one financial ratio over a date range and serves it as rows. processArray checks the
 * range against the fiscal calendar and reads the ratio's formula. It then computes the balance of
 * each epigrafe attached to the ratio, taken from the current database or, for epigrafes flagged
 * ANTERIOR, from the previous year's database with dates moved back one year. The formula is
 * evaluated in postfix order against those balances, once for each of the three balance columns.
 * fetchRow hands out the epigrafe rows in query order followed by one result row, and close
 * releases the lazily opened queries, calculators and prior connection.
 */
package app.accounting;

import apl.AccountingBalanceCalculator;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import lib.util.ArrayDeque;
import lib.util.Tokenizer;
import lib.util.XArray;
import lib.util.XDate;

public class RatioReport extends RowTypedSession {

	/**
	 * Column layout shared by both kinds of output row; it is filled by the static block at the
	 * end of the class.
	 */
	private static final SQLRowType ratioRowType = new SQLRowType();


	private SQLQuery ratioQuery;
	private SQLQuery epigrafeQuery;
	private AccountingBalanceCalculator currentReport;
	private AccountingBalanceCalculator previousReport;
	private Connection priorConnection;
	private PeriodCalendar fiscalPeriods;

	
	/**
	 * FIFO of finished rows: processArray fills it completely before fetchRow drains it.
	 */
	private ArrayDeque rowBuffer = new ArrayDeque();

	@Override
	public void processArray(XArray args) throws SQLException {
		int offset = 0;
		Integer ratioCode = (Integer) args.get(offset++);
		XDate startDate = XDate.get(args.get(offset++));
		XDate endDate = XDate.get(args.get(offset++));
		assert offset == args.size();

		// Both collections are cleared first so that rows and formula lookups from an earlier call
		// do not carry into this one.
		rowBuffer.clear();
		epigrafeRows.clear();
		buildRows(ratioCode, startDate, endDate);
	}

	/**
	 * The order matters: computeRatio reads the current row of ratioQuery and looks up the
	 * epigrafes loaded just before it, so the ratio row always lands after all epigrafe rows in
	 * the buffer.
	 */
	private void buildRows(Integer ratioCode, XDate startDate, XDate endDate)
			throws SQLException {

		validateDates(startDate, endDate);
		runRatioQuery(ratioCode);
		loadEpigrafes(ratioCode, startDate, endDate);
		computeRatio(startDate, endDate);
	}
	
	// Opens the previous year's database: the URL ends in "<name>_<year>_<suffix>"
	private Connection openPriorConnection() throws SQLException {
		// Cached after the first call, so all previous-year balances share one connection until
		// close. Example: a URL ending in x_10_3 gives suffix 3, year 10 and key x (text up to the
		// last slash is dropped), and opens x_9_3.
		if (priorConnection == null) {
			String conexion = getConnection().getMetaData().getURL();
			int lastUnderscore = conexion.lastIndexOf('_');
			int acabacion = Integer.parseInt( conexion.substring(lastUnderscore + 1));
			conexion = conexion.substring(0, lastUnderscore);
			int lastSecondUnderscore = conexion.lastIndexOf('_');
			int inicioEnero = Integer.parseInt(conexion.substring(lastSecondUnderscore + 1));
			String lastReportId = conexion.substring(0, lastSecondUnderscore);
			String databaseKey = lastReportId.substring(lastReportId.lastIndexOf('/') + 1);
			String priorConnectionId = databaseKey + "_" + (inicioEnero - 1) + "_" + acabacion;
			priorConnection = openConnection(priorConnectionId);
		}
		return priorConnection;
	}

	/**
	 * Both ends must lie within periods 0 through 12 of the fiscal calendar; a start equal to the
	 * end is accepted.
	 */
	private void validateDates(XDate startDate, XDate endDate) throws SQLException {
		if (startDate.compareTo(fiscalDate(0)) < 0)
			throw new SQLException("La fecha inicial no debe ser anterior a "
					+ fiscalDate(0).getDMY() + ".");
		if (endDate.compareTo(fiscalDate(12)) > 0)
			throw new SQLException("La fecha final no debe ser posterior a "
					+ fiscalDate(12).getDMY() + ".");
		if (startDate.compareTo(endDate) > 0)
			throw new SQLException("La fecha inicial debe ser menor o igual que la final.");
	}

	private void runRatioQuery(Integer ratioCode) throws SQLException {
		// Created once and reused; only the parameter is set and the query run again on each call.
		if (ratioQuery == null)
			ratioQuery = createQuery("SELECT COLOR,FORMULA,OBSERV FROM RATIOS WHERE CODIGO=?");
		ratioQuery.set(1, ratioCode);
		ratioQuery.run();
	}

	private void loadEpigrafes(Integer ratioCode, XDate startDate, XDate endDate)
			throws SQLException {

		// Joins each epigrafe of the ratio to its balance entry to get its name; ANTERIOR decides
		// whether the balance comes from the previous year.
		String where = "SELECT CODIGO,BALANCE,GRUPO,EPIGRAFE,ANTERIOR,E.NOMBRE FROM RATIOSEPI,BALANEPI E ";
		where += "WHERE BALANCE=E.BALANCE AND GRUPO=E.GRUPO AND EPIGRAFE=E.EPIGRAFE ";
		where += "ORDER BY RATIO,CODIGO INDEX RATIO=?";

		if (epigrafeQuery == null)
			epigrafeQuery = createQuery(where);

		epigrafeQuery.set(1, ratioCode);
		epigrafeQuery.run();
		while (epigrafeQuery.hasNext()) {
			String ratioCode2 = epigrafeQuery.getString("CODIGO");
			Integer balance = epigrafeQuery.getInteger("BALANCE");
			String grupo = epigrafeQuery.getString("GRUPO");
			String epigrafe = epigrafeQuery.getString("EPIGRAFE");

			// The three balance columns of the output row are taken from the calculator's result
			// row.
			SQLRow calculatedRow = computeEpigrafeSaldo(
					balance, grupo, epigrafe, epigrafeQuery.getBoolean("ANTERIOR"),
					startDate, endDate);

			SQLRow row = newRow();
			row.set("CODIGO", ratioCode2);
			row.set("BALANCE", balance);
			row.set("GRUPO", grupo);
			row.set("EPIGRAFE", epigrafe);
			row.set("NOMBRE", epigrafeQuery, "E.NOMBRE");
			row.set("SALDO", calculatedRow);
			row.set("SALDO1", calculatedRow);
			row.set("SALDO2", calculatedRow);

			rowBuffer.enqueue(row);
			// Keyed by CODIGO so formula tokens can find the row; a repeated code replaces the
			// earlier map entry while both rows stay in the buffer.
			epigrafeRows.put(ratioCode2, row);
			epigrafeQuery.next();
		}
	}

	private SQLRow computeEpigrafeSaldo(Integer balance, String grupo, String epigrafe,
			boolean year2, XDate startDate, XDate endDate) throws SQLException {

		AccountingBalanceCalculator calculator;
		// Flagged epigrafes use a second calculator bound to the prior year's database, with both
		// dates shifted back a year; each calculator is created on first need and kept.
		if (year2) {
			if (previousReport == null) {
				previousReport = new AccountingBalanceCalculator();
				previousReport.attach(openPriorConnection());
			}
			calculator = previousReport;
			startDate = XDate.getAnyoAnterior(startDate);
			endDate = XDate.getAnyoAnterior(endDate);
		} else {
			if (currentReport == null) {
				currentReport = new AccountingBalanceCalculator();
				currentReport.attach(this);
			}
			calculator = currentReport;
		}

		// Eight positional arguments: the epigrafe key, the date range, then three flags passed as
		// they stand.
		XArray args = new XArray(8);
		args.add(balance);
		args.add(grupo);
		args.add(epigrafe);
		args.add(startDate);
		args.add(endDate);
		args.add(false);
		args.add(false);
		args.add(true);

		calculator.processArray(args);
		// Only the first row the calculator produces is used.
		return calculator.fetchRow();
	}

	private void computeRatio(XDate startDate, XDate endDate) throws SQLException {
		BigDecimal elapsedDays = elapsedDays(startDate, endDate);

		SQLRow row = newRow();

		String formula = ratioQuery.getString("FORMULA");
		// Tokenized once and evaluated three times, once per balance column, so each evaluation
		// reads the matching column of every referenced epigrafe row.
		String[] formulaTokens = Tokenizer.tokenize(ratioQuery.getString("FORMULA"));

		row.set("COLOR", ratioQuery);
		row.set("FORMULA", formula);
		row.set("OBSERV", ratioQuery);

		row.set("SALDO", evaluateFormula(formulaTokens, elapsedDays, "SALDO"));
		row.set("SALDO1", evaluateFormula(formulaTokens, elapsedDays, "SALDO1"));
		row.set("SALDO2", evaluateFormula(formulaTokens, elapsedDays, "SALDO2"));

		rowBuffer.enqueue(row);
	}

	// Evaluates the formula tokens on a stack; arithmetic errors give a null result
	private BigDecimal evaluateFormula(String[] formulaTokens, BigDecimal elapsedDays, String saldoName)
			throws SQLException {
		try {
			ArrayDeque currentStack = new ArrayDeque();

			// Tokens are postfix: for A B / the balances of A and B are pushed and the operator
			// leaves A divided by B.
			for (String actual : formulaTokens) {
				if (isOperator(actual)) {
					applyOperator(currentStack, actual);
				} else if (isNumber(actual)) {
					pushConstant(currentStack, actual, elapsedDays);
				} else {
					pushSaldo(currentStack, actual, saldoName);
				}
			}
			// A well-formed formula leaves exactly one value; for example 1 2 3 + leaves two and
			// is rejected.
			if (currentStack.size() != 1)
				throw new SQLException("La pila debería tener tamaño 1.");
			return (BigDecimal) currentStack.popLast();
		} catch (ArithmeticException ex) {
			return null;
		}
	}

	private void applyOperator(ArrayDeque currentStack, String actual)
			throws SQLException {
		// The first pop is the right operand: for 10 4 - alpha is 10, beta 4 and the result 6. The
		// -1 token is unary and only negates beta. Division keeps six decimals with HALF_UP, so 1
		// 3 / gives 0.333333; a zero divisor throws ArithmeticException, which evaluateFormula
		// turns into a null result.
		BigDecimal beta = (BigDecimal) currentStack.popLast();
		switch (actual) {
		case "+":
			BigDecimal alpha = (BigDecimal) currentStack.popLast();
			currentStack.append(alpha.add(beta));
			break;
		case "-":
			alpha = (BigDecimal) currentStack.popLast();
			currentStack.append(alpha.subtract(beta));
			break;
		case "-1":
			currentStack.append(beta.negate());
			break;
		case "*":
			alpha = (BigDecimal) currentStack.popLast();
			currentStack.append(alpha.multiply(beta));
			break;
		case "/":
			alpha = (BigDecimal) currentStack.popLast();
			beta = alpha.divide(beta, 6, RoundingMode.HALF_UP);
			currentStack.append(beta);
			break;
		default:
			throw new SQLException("Operador erróneo: " + actual);
		}
	}

	// The constant 365 stands for the number of days in the selected period
	private void pushConstant(ArrayDeque currentStack, String actual,
			BigDecimal elapsedDays) {

		// Dots are read as thousand separators and the comma as decimal point, so 1.234,5 becomes
		// 1234.5.
		actual = actual.replace(".", "");
		actual = actual.replace(',', '.');

		// The test runs after normalising, so 365,0 becomes 365.0, fails the match and is parsed
		// as a plain number.
		if (actual.equals("365")) {
			currentStack.append(elapsedDays);
		} else {
			BigDecimal number = new BigDecimal(actual);
			currentStack.append(number);
		}
	}
	
	/**
	 * Maps each epigrafe CODIGO to its output row for pushSaldo; refilled on every processArray
	 * call.
	 */
	private HashMap epigrafeRows = new HashMap();
	
	private void pushSaldo(ArrayDeque currentStack, String actual, String saldoName)
			throws SQLException {
		// An unknown name is an error rather than zero, so a formula may only reference epigrafes
		// attached to the ratio.
		SQLRow epigrafeRow = (SQLRow) epigrafeRows.get(actual);
		if (epigrafeRow == null)
			throw new SQLException("No existe el epígrafe: " + actual);
		currentStack.append(epigrafeRow.getBigDecimal(saldoName));
	}

	private BigDecimal elapsedDays(XDate startDate, XDate endDate) throws SQLException {
		XDate periodo0 = fiscalDate(0);
		XDate periodo12 = fiscalDate(12);
		int elapsedDays;

		// The whole fiscal year maps to exactly 365; any other range is measured from the day
		// before startDate to endDate, so that startDate falls inside the span.
		if (startDate.equals(periodo0) && endDate.equals(periodo12))
			elapsedDays = 365;
		else
			elapsedDays = XDate.getElapsedDays(XDate.getFechaMenosUnDia(startDate), endDate);

		return BigDecimal.valueOf(elapsedDays);
	}

	private XDate fiscalDate(int periodNumber) throws SQLException {
		// The calendar is created on first use, attached to this session and reused.
		if (fiscalPeriods == null) {
			fiscalPeriods = new PeriodCalendar();
			fiscalPeriods.attach(this);
		}
		return fiscalPeriods.getPeriodDate(periodNumber);
	}

	public static boolean isOperator(String candidate) {
		switch (candidate) {
		case "+":
		case "-":
		case "-1":
		case "*":
		case "/":
			return true;
		default:
			return false;
		}
	}

	public static boolean isNumber(String candidate) {
		// Only the first character is checked: a token such as -5 is not a number and is looked up
		// as an epigrafe name.
		return Character.isDigit(candidate.charAt(0));
	}

	@Override
	public SQLRow fetchRow() {
		// Returns null once the buffer is empty, which ends the result.
		return rowBuffer.isEmpty() ? null : (SQLRow) rowBuffer.removeFirst();
	}

	@Override
	public void close() throws SQLException {
		// Queries and the prior connection are set to null so the next processArray recreates
		// them.
		closeQuietly(ratioQuery);
		ratioQuery = null;
		closeQuietly(epigrafeQuery);
		epigrafeQuery = null;
		closeQuietly(currentReport);
		closeQuietly(previousReport);
		closeQuietly(fiscalPeriods);
		closeQuietly(priorConnection);
		priorConnection = null;
	}
	
	static {
		// Epigrafe rows fill CODIGO through SALDO2, and the ratio row fills the SALDO columns plus
		// COLOR, FORMULA and OBSERV; the other columns stay unset.
		ratioRowType.add("CODIGO", Types.CHAR);
		ratioRowType.add("BALANCE", Types.INTEGER);
		ratioRowType.add("GRUPO", Types.CHAR);
		ratioRowType.add("EPIGRAFE", Types.CHAR);
		ratioRowType.add("NOMBRE", Types.CHAR);
		ratioRowType.add("SALDO", Types.DECIMAL);
		ratioRowType.add("SALDO1", Types.DECIMAL);
		ratioRowType.add("SALDO2", Types.DECIMAL);
		ratioRowType.add("COLOR", Types.INTEGER);
		ratioRowType.add("FORMULA", Types.CHAR);
		ratioRowType.add("OBSERV", Types.CHAR);
	}
	
	public RatioReport() {
		setRowType(ratioRowType);
	}

}
