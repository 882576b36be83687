/*
 * Computes balance figures for a tree of BALANEPI entries keyed by balance, grupo and epigrafe,
 * giving three amounts per entry: one for the requested date range and, when years are split, two
 * for matching earlier ranges. processArray unpacks a request into computeBalances, which
 * reconfigures on any change of dates or flags and then walks the tree through computeEpigrafe,
 * storing each result in resultCache. Account amounts come from AccountBalance engines: one per
 * connection from CompanyGroupConnections when aggregated, otherwise this session plus optional
 * connections to earlier-year databases. Setters must run before prepareCalculation, and close
 * resets state for a fresh start.
 */
package apl;

import app.accounting.AccountBalance;
import app.accounting.CompanyGroupConnections;
import app.accounting.DecimalConstants;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.RowTypedSession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class AccountingBalanceCalculator extends RowTypedSession {
	private boolean invertSign;
	private boolean aggregated;
	private boolean splitYears;
	private int scale;
	private String accountPrefix;
	private boolean prevYearEnabled = true, prevTwoYearsEnabled = true;
	private Connection prevYearConn;
	private Connection prevTwoYearsConn;
	private XDate startDate;
	private XDate closingDate;
	private XDate closingDatePrevYear;
	private XDate closingDateTwoYearsAgo;
	private XDate dateFrom;
	private XDate dayBeforeFrom;
	private XDate dateTo;
	private XDate fromPrevYear;
	private XDate toPrevYear;
	private XDate fromTwoYearsAgo;
	private XDate toTwoYearsAgo;

	private CompanyGroupConnections connectionSource;

	/**
	 * In non-aggregated mode slot 0 reads this session and slots 1 and 2 the two earlier-year
	 * databases; a null slot yields zero in balanceAt. In aggregated mode there is one slot per
	 * group connection.
	 */
	private AccountBalance[] engines;

	private PreparedStatement stmtAccount;
	private PreparedStatement stmtEpigrafe;
	private PreparedStatement stmtCuenta;
	private PreparedStatement stmtSumas;
	private PreparedStatement stmtEpigrafeLookup;

	// Private state
	private StringBuilder keyBuilder = new StringBuilder();
	/**
	 * A key mapped to null marks an entry whose computation is still running, which
	 * computeEpigrafe uses to detect cycles.
	 */
	private HashMap resultCache = new HashMap(); // String => BigDecimal[]
	/**
	 * Only filled by account-based ("C") entries whose accounts produced a nonzero amount.
	 */
	private HashSet nonZeroKeys = new HashSet(); // String
	/**
	 * Set by processArray and consumed by fetchRow, so each request yields exactly one row.
	 */
	private boolean pendingRow;
	private SQLRow resultRow = newRowOf(saldoType);

	private static final SQLRowType saldoType = new SQLRowType();
	static {
		saldoType.add("SALDO", Types.DECIMAL);
		saldoType.add("SALDO1", Types.DECIMAL);
		saldoType.add("SALDO2", Types.DECIMAL);
	}
	private static final SQLRowType epigrafeType = new SQLRowType();
	static {
		epigrafeType.add("EPIGRAFE", Types.CHAR);
		epigrafeType.add("TIPO", Types.CHAR);
		epigrafeType.add("SOLOPOS", Types.BIT);
		epigrafeType.add("SOLOACT", Types.BIT);
	}
	private static final SQLRowType sumaType = new SQLRowType();
	static {
		sumaType.add("BALASUM", Types.INTEGER);
		sumaType.add("GRUPOSUM", Types.CHAR);
		sumaType.add("EPISUM", Types.CHAR);
		sumaType.add("POSITIVO", Types.BIT);
		sumaType.add("E.TIPO", Types.CHAR);
		sumaType.add("E.SOLOPOS", Types.BIT);
		sumaType.add("E.SOLOACT", Types.BIT);
	}

	@Override
	public void processArray(XArray array) throws SQLException {
		Iterator iter = array.iterator();
		// The eight values must arrive in this fixed order: balance, grupo, epigrafe, the two
		// dates, then the three flags.
		Integer balance = (Integer)iter.next();
		String grupo = (String)iter.next();
		String epigrafe = (String)iter.next();
		XDate dateFrom = XDate.get(iter.next());
		XDate dateTo = XDate.get(iter.next());
		boolean invertSign = ((Boolean)iter.next()).booleanValue();
		boolean aggregated = ((Boolean)iter.next()).booleanValue();
		boolean splitYears = ((Boolean)iter.next()).booleanValue();
		assert(!iter.hasNext());

		BigDecimal[] balances = computeBalances(balance, grupo, epigrafe, dateFrom, dateTo, invertSign, aggregated, splitYears);
		resultRow.set("SALDO", balances[0]);
		resultRow.set("SALDO1", balances[1]);
		resultRow.set("SALDO2", balances[2]);
		pendingRow = true;
	}

	public BigDecimal[] computeBalances(Integer balance, String grupo, String epigrafe, XDate dateFrom, XDate dateTo, boolean invertSign, boolean aggregated, boolean splitYears)
		throws SQLException
	{
		// Any change in dates or flags discards all cached results and connections. close also
		// nulls this.dateFrom, so setDateRange below always sees a changed range and rebuilds.
		// configure gets a null scale, so the scale returns to 4, while accountPrefix survives
		// because close leaves it alone.
		if (!equalValues(this.dateFrom, dateFrom) || !equalValues(this.dateTo, dateTo) || this.invertSign != invertSign || this.aggregated != aggregated || this.splitYears != splitYears) {
			close();
			setAggregated(aggregated);
			setSplitYears(splitYears);
			configure(invertSign, null);
			setDateRange(dateFrom, dateTo);
		}

		String key = cacheKey(balance, grupo, epigrafe);
		BigDecimal[] value = (BigDecimal[])resultCache.get(key);
		// On a cache miss the entry's TIPO, SOLOPOS and SOLOACT are looked up first, because
		// computeEpigrafe needs them and cannot fetch them itself.
		if (value == null) {
			if (stmtEpigrafeLookup == null)
				stmtEpigrafeLookup = prepare("SELECT TIPO,SOLOPOS,SOLOACT FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?");
			int index = 1;
			stmtEpigrafeLookup.setObject(index++, balance);
			stmtEpigrafeLookup.setObject(index++, grupo);
			stmtEpigrafeLookup.setObject(index++, epigrafe);
			ResultSet rs = stmtEpigrafeLookup.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el epígrafe: " + key);
			value = calculateEpigrafe(balance, grupo, epigrafe, rs.getString("TIPO"), rs.getBoolean("SOLOPOS"), rs.getBoolean("SOLOACT"));
		}
		return value;
	}

	public void setAccountPrefix(String accountPrefix) {
		// All setters assert that preparation has not happened, because prepareCalculation builds
		// the engines with the current values; call them before the first calculation or after
		// close.
		assert(stmtSumas == null);
		this.accountPrefix = accountPrefix;
	}

	public void setAggregated(boolean aggregated) {
		assert(stmtSumas == null);
		this.aggregated = aggregated;
	}

	public void setSplitYears(boolean splitYears) {
		assert(stmtSumas == null);
		this.splitYears = splitYears;
	}

	public void configure(boolean invertSign, Integer scale) {
		assert(stmtSumas == null);
		this.invertSign = invertSign;
		this.scale = scale == null ? 4 : scale.intValue();
	}

	public void setDateRange(XDate dateFrom, XDate dateTo) throws SQLException {
		// An unchanged range keeps the cache. A new one clears both caches, because every stored
		// amount depends on the dates.
		if (!equalValues(this.dateFrom, dateFrom) || !equalValues(this.dateTo, dateTo)) {
			prepareCalculation();
			resultCache.clear();
			nonZeroKeys.clear();
			this.dateFrom = dateFrom;
			dayBeforeFrom = XDate.getFechaMenosUnDia(dateFrom);
			this.dateTo = dateTo;
			// Earlier-year bounds are dropped when aggregating, when years are not split, or when
			// the range is exactly the full closing period with no account prefix; in that last
			// case fillAccountBalances reads the stored columns from CUENTAS instead.
			if (aggregated || !splitYears || (accountPrefix == null && isClosingRange(dateFrom, dateTo))) {
				toTwoYearsAgo = fromTwoYearsAgo = toPrevYear = fromPrevYear = null;
			} else {
				// When the range starts right after closingDatePrevYear, the start bounds and
				// dayBeforeFrom are nulled, so balanceBetween measures every period from zero up
				// to its end date.
				if (dayBeforeFrom.compareTo(closingDatePrevYear) == 0) {
					toTwoYearsAgo = fromTwoYearsAgo = toPrevYear = fromPrevYear = dayBeforeFrom = null;
				} else {
					fromPrevYear = XDate.getAnyoAnterior(dayBeforeFrom);
					fromTwoYearsAgo = XDate.getAnyoAnterior(fromPrevYear);
				}
				toPrevYear = XDate.getAnyoAnterior(dateTo);
				toTwoYearsAgo = XDate.getAnyoAnterior(toPrevYear);
				openPreviousYearConnections();
			}
		}
	}

	private void prepareCalculation() throws SQLException {
		// stmtSumas is prepared last, so a non-null value means the whole setup has already run.
		if (stmtSumas != null)
			return;
		if (startDate == null) {
			try (Statement stmt = createStatement()) {
				// Only the first row is read; FECHA0 and FECHA12 become the start and closing
				// dates from which both earlier closing dates are derived with
				// XDate.getAnyoAnterior.
				ResultSet rs = stmt.executeQuery("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1");
				rs.next();
				startDate = (XDate)rs.getObject("FECHA0");
				closingDate = (XDate)rs.getObject("FECHA12");
				closingDatePrevYear = XDate.getAnyoAnterior(closingDate);
				closingDateTwoYearsAgo = XDate.getAnyoAnterior(closingDatePrevYear);
			}
		}
		if (aggregated) {
			if (connectionSource == null) {
				connectionSource = new CompanyGroupConnections();
				connectionSource.attach(this);
			}
			TreeMap conns = connectionSource.getConnections();
			engines = new AccountBalance[conns.size()];
			int index = 0;
			for (Iterator iter = conns.values().iterator(); iter.hasNext(); ) {
				engines[index++] = new AccountBalance((Connection)iter.next(), invertSign, scale, closingDate, accountPrefix);
			}
		} else {
			// Three slots when splitting years; slots 1 and 2 stay null until
			// openPreviousYearConnections fills them.
			engines = new AccountBalance[splitYears ? 3 : 1];
			if (engines[0] == null)
				engines[0] = new AccountBalance(this, invertSign, scale, closingDate, accountPrefix);
		}
		if (stmtAccount == null)
			stmtAccount = prepare("SELECT DEBEANT-HABERANT,DEBEANT2-HABERANT2 FROM CUENTAS WHERE CODIGO=?");
		if (stmtEpigrafe == null)
			stmtEpigrafe = prepare("SELECT EPIGRAFE,TIPO,SOLOPOS,SOLOACT FROM BALANEPI ORDER BY BALANCE,GRUPO,PADRE INDEX BALANCE=?,GRUPO=?,PADRE=?");
		if (stmtCuenta == null)
			stmtCuenta = prepare("SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
		if (stmtSumas == null)
			stmtSumas = prepare("SELECT BALASUM,GRUPOSUM,EPISUM,POSITIVO,E.TIPO,E.SOLOPOS,E.SOLOACT FROM BALEPISUM,BALANEPI E WHERE BALASUM=E.BALANCE AND GRUPOSUM=E.GRUPO AND EPISUM=E.EPIGRAFE ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
	}

	public BigDecimal[] getEpigrafe(Integer balance, String grupo, String epigrafe) throws SQLException {
		String key = cacheKey(balance, grupo, epigrafe);
		BigDecimal[] value = (BigDecimal[])resultCache.get(key);
		if (value == null)
			throw new SQLException("No se ha calculado el epígrafe " + key);
		return value;
	}

	public BigDecimal[] calculateEpigrafe(Integer balance, String grupo, String epigrafe, String tipo, boolean soloPos, boolean soloAct) throws SQLException {
		computeEpigrafe(balance, grupo, epigrafe, tipo, soloPos, soloAct);
		String key = cacheKey(balance, grupo, epigrafe);
		BigDecimal[] value = (BigDecimal[])resultCache.get(key);
		if (value == null)
			throw new SQLException("No se ha calculado el epígrafe " + key);
		return value;
	}

	public boolean hasNonZero(Integer balance, String grupo, String epigrafe) {
		String key = cacheKey(balance, grupo, epigrafe);
		assert(resultCache.containsKey(key));
		return nonZeroKeys.contains(key);
	}

	public BigDecimal[] getAccountBalances(String cuenta, Boolean deudorPositivo, Boolean acreedorPositivo) throws SQLException {
		BigDecimal[] values = new BigDecimal[3];
		fillAccountBalances(cuenta, deudorPositivo, acreedorPositivo, values);
		return values;
	}

	private void fillAccountBalances(String cuenta, Boolean deudorPositivo, Boolean acreedorPositivo, BigDecimal[] result) throws SQLException {
		// dayBeforeFrom is the start bound because balanceBetween subtracts the balance at its
		// start date, so movements on dateFrom itself are included.
		result[0] = balanceBetween(0, cuenta, dayBeforeFrom, dateTo);
		if (!aggregated && splitYears) {
			if (fromPrevYear == null && toPrevYear == null) {
				stmtAccount.setObject(1, cuenta);
				ResultSet rs = stmtAccount.executeQuery();
				rs.next();
				result[1] = rs.getBigDecimal(1);
				result[2] = rs.getBigDecimal(2);
			} else {
				int index = 1;
				// For a range starting after closingDate, both earlier periods shift one engine
				// down: the previous year is read from engine 0 and two years ago from engine 1.
				if (dateFrom.compareTo(closingDate) > 0)
					--index;
				result[1] = balanceBetween(index++, cuenta, fromPrevYear, toPrevYear);
				result[2] = balanceBetween(index++, cuenta, fromTwoYearsAgo, toTwoYearsAgo);
			}
		} else
			result[1] = result[2] = DecimalConstants.ZERO;

		// Each sign is handled by its own flag. A null flag drops balances of that sign to zero,
		// and a flag makes the value negated or left as it is. For example, with deudorPositivo = FALSE
		// a balance of 100 becomes -100.
		for (int index = 0; index < result.length; ++index) {
			int signum = result[index].signum();
			if ((signum > 0 && deudorPositivo == null) || (signum < 0 && acreedorPositivo == null)) {
				result[index] = DecimalConstants.ZERO;
			} else {
				if ((signum > 0 && !deudorPositivo.booleanValue()) || (signum < 0 && acreedorPositivo.booleanValue()))
					result[index] = result[index].negate();
			}
			// Without split years only slot 0 gets the sign rules; slots 1 and 2 keep the zeros
			// set above. With acreedorPositivo = TRUE a balance of -50 becomes 50.
			if (aggregated || !splitYears)
				break;
		}
	}

	private BigDecimal balanceBetween(int database, String cuenta, XDate dateFrom, XDate dateTo) throws SQLException {
		// A null start date counts as zero, so the result is the full balance at dateTo.
		BigDecimal startBalance = dateFrom == null ? DecimalConstants.ZERO : balanceAt(database, cuenta, dateFrom);
		BigDecimal endBalance = balanceAt(database, cuenta, dateTo);
		return endBalance.subtract(startBalance);
	}

	private BigDecimal balanceAt(int database, String cuenta, XDate date) throws SQLException {
		BigDecimal value = DecimalConstants.ZERO;
		// Aggregated balances add every engine's amount and skip nulls, so an account missing from
		// one company adds nothing.
		if (aggregated) {
			assert(database == 0);
			for (int i = 0; i < engines.length; ++i) {
				BigDecimal amount = engines[i].getBalance(cuenta, date);
				if (amount != null)
					value = value.add(amount);
			}
		} else if (engines[database] != null) {
			value = engines[database].getBalance(cuenta, date);
			// A missing account is an error only in the current database; earlier-year databases
			// may lack it and then count as zero.
			if (value == null) {
				if (database == 0)
					throw new SQLException("No se ha encontrado la cuenta " + cuenta);
				value = DecimalConstants.ZERO;
			}
		}
		return value;
	}

	private void computeEpigrafe(Integer balance, String grupo, String epigrafe, String tipo, boolean soloPos, boolean soloAct) throws SQLException {
		String key = cacheKey(balance, grupo, epigrafe);
		// A cached null means this key is still being computed higher up the recursion, so
		// reaching it again means the definition refers back to itself.
		if (resultCache.containsKey(key)) {
			if (resultCache.get(key) == null)
				throw new SQLException("Hay un bucle en la definición");
			return;
		}
		resultCache.put(key, null);
		BigDecimal[] result = new BigDecimal[] {
			DecimalConstants.ZERO, DecimalConstants.ZERO, DecimalConstants.ZERO
		};
		if (tipo.equals("A")) {
			// Child rows are copied out before recursing, because the recursive calls re-execute
			// stmtEpigrafe and JDBC closes a statement's open result set when it runs again.
			ArrayList epigrafes = new ArrayList();
			stmtEpigrafe.setObject(1, balance);
			stmtEpigrafe.setObject(2, grupo);
			stmtEpigrafe.setObject(3, epigrafe);
			ResultSet rs = stmtEpigrafe.executeQuery();
			while (rs.next()) {
				epigrafes.add(new SQLRow(epigrafeType, rs));
			}
			for (Iterator iter = epigrafes.iterator(); iter.hasNext(); ) {
				SQLRow epigraph = (SQLRow)iter.next();
				String subEpigrafe = epigraph.getString("EPIGRAFE");
				computeEpigrafe(balance, grupo, subEpigrafe,
						epigraph.getString("TIPO"),
						epigraph.getBoolean("SOLOPOS"),
						epigraph.getBoolean("SOLOACT"));
				// The child's result is read back from the cache, where the recursive call has
				// just stored it.
				BigDecimal[] child = (BigDecimal[])resultCache.get(cacheKey(balance, grupo, subEpigrafe));
				for (int i = 0; i < result.length; ++i)
					result[i] = result[i].add(child[i]);
			}
		} else if (tipo.equals("F")) {
			// Each row names an entry in any balance and grupo, added or subtracted according to
			// POSITIVO. For example, children worth 100 (POSITIVO true) and 30 (false) give 70.
			ArrayList epigrafes = new ArrayList();
			stmtSumas.setObject(1, balance);
			stmtSumas.setObject(2, grupo);
			stmtSumas.setObject(3, epigrafe);
			ResultSet rs = stmtSumas.executeQuery();
			while (rs.next()) {
				epigrafes.add(new SQLRow(sumaType, rs));
			}
			for (Iterator iter = epigrafes.iterator(); iter.hasNext(); ) {
				SQLRow epigraph = (SQLRow)iter.next();
				Integer subBalance = (Integer)epigraph.get("BALASUM");
				String subGrupo = epigraph.getString("GRUPOSUM");
				String subEpigrafe = epigraph.getString("EPISUM");
				computeEpigrafe(subBalance, subGrupo, subEpigrafe,
						epigraph.getString("E.TIPO"),
						epigraph.getBoolean("E.SOLOPOS"),
						epigraph.getBoolean("E.SOLOACT"));
				BigDecimal[] child = (BigDecimal[])resultCache.get(cacheKey(subBalance, subGrupo, subEpigrafe));
				boolean pos = epigraph.getBoolean("POSITIVO");
				for (int i = 0; i < result.length; ++i)
					result[i] = pos ? result[i].add(child[i]) : result[i].subtract(child[i]);
			}
		} else if (tipo.equals("C")) {
			stmtCuenta.setObject(1, balance);
			stmtCuenta.setObject(2, grupo);
			stmtCuenta.setObject(3, epigrafe);
			BigDecimal[] amounts = new BigDecimal[3];
			ResultSet rs = stmtCuenta.executeQuery();
			while (rs.next()) {
				// amounts is reused for every account; fillAccountBalances overwrites all three
				// slots each time.
				fillAccountBalances(rs.getString("CUENTA"), (Boolean)rs.getObject("SDEUPOS"), (Boolean)rs.getObject("SACRPOS"), amounts);
				for (int i = 0; i < result.length; ++i) {
					if (amounts[i].signum() != 0) {
						result[i] = result[i].add(amounts[i]);
						nonZeroKeys.add(key);
					}
				}
			}
		} else
			throw new SQLException();
		// SOLOACT clears only slot 1, then SOLOPOS clamps each negative slot to zero, so a slot of
		// -20 becomes 0.
		if (soloAct)
			result[1] = DecimalConstants.ZERO;
		if (soloPos) {
			for (int i = 0; i < result.length; ++i) {
				if (result[i].signum() < 0)
					result[i] = DecimalConstants.ZERO;
			}
		}
		resultCache.put(key, result);
	}

	/**
	 * Builds keys such as "3:B:10" for balance 3, grupo "B", epigrafe "10". The builder is shared,
	 * so each call returns a new String rather than the buffer.
	 */
	private String cacheKey(Integer balance, String grupo, String epigrafe) {
		keyBuilder.setLength(0);
		keyBuilder.append(balance);
		keyBuilder.append(':');
		keyBuilder.append(grupo);
		keyBuilder.append(':');
		keyBuilder.append(epigrafe);
		return keyBuilder.toString();
	}

	private boolean isClosingRange(XDate dateFrom, XDate dateTo) {
		return dateFrom.equals(startDate) && dateTo.equals(closingDate);
	}

	private void openPreviousYearConnections() throws SQLException {
		// Runs only once per open session: later calls return early because a connection is
		// already held or the year is disabled.
		if (!prevYearEnabled || prevYearConn != null)
			return;

		// The database URL ends in <name>_<year>_<number>
		String url = getConnection().getMetaData().getURL();
		int underscore = url.lastIndexOf('_');
		int anyoAdm = Integer.parseInt(url.substring(underscore + 1));
		url = url.substring(0, underscore);
		underscore = url.lastIndexOf('_');
		int anyo = Integer.parseInt(url.substring(underscore + 1));
		url = url.substring(0, underscore);
		int slash = url.lastIndexOf('/');
		String dbName = url.substring(slash + 1);

		// These year thresholds turn the earlier databases off entirely, before any connection is
		// tried.
		if (prevYearEnabled && anyo <= 2008)
			prevYearEnabled = false;
		if (prevTwoYearsEnabled && anyo <= 2009)
			prevTwoYearsEnabled = false;

		if (prevYearEnabled && prevYearConn == null) {
			try {
				// The sibling database name keeps the prefix and the last number and lowers the
				// year: a last path segment of books_2015_3 leads to books_2014_3 here and
				// books_2013_3 below.
				prevYearConn = openConnectionWithCredentials(dbName + '_' + (anyo - 1) + '_' + anyoAdm, "DBA");
				engines[1] = new AccountBalance(prevYearConn, invertSign, scale, closingDatePrevYear, accountPrefix);
			} catch (SQLException e) {
				// A failed open disables that year and leaves its engine slot null, so its amounts
				// become zero instead of failing the request.
				prevYearEnabled = false;
				closeQuietly(prevYearConn);
				prevYearConn = null;

				closeQuietly(engines[1]);
				engines[1] = null;
			}
		}
		if (prevTwoYearsEnabled && prevTwoYearsConn == null) {
			try {
				prevTwoYearsConn = openConnectionWithCredentials(dbName + '_' + (anyo - 2) + '_' + anyoAdm, "DBA");
				engines[2] = new AccountBalance(prevTwoYearsConn, invertSign, scale, closingDateTwoYearsAgo, accountPrefix);
			} catch (SQLException e) {
				prevTwoYearsEnabled = false;
				closeQuietly(prevTwoYearsConn);
				prevTwoYearsConn = null;

				closeQuietly(engines[2]);
				engines[2] = null;
			}
		}
	}

	@Override
	public SQLRow fetchRow() {
		// Returns the row prepared by the last processArray once; the next call returns null until
		// another request arrives.
		boolean result = pendingRow;
		pendingRow = false;
		return result ? resultRow : null;
	}

	@Override
	public void close() throws SQLException {
		// Reset cached state and release connections and statements
		resultCache.clear();
		closingDateTwoYearsAgo = null;
		closingDatePrevYear = null;
		closingDate = null;
		startDate = null;
		dateFrom = dateTo = dayBeforeFrom = toPrevYear = fromPrevYear = toTwoYearsAgo = fromTwoYearsAgo = null;
		// splitYears returns to true and both earlier-year databases are re-enabled.
		// accountPrefix, scale, invertSign and nonZeroKeys are kept.
		aggregated = false;
		splitYears = true;
		prevYearEnabled = prevTwoYearsEnabled = true;
		if (engines != null) {
			for (int i = 0; i < engines.length; ++i)
				closeQuietly(engines[i]);
			engines = null;
		}
		closeQuietly(connectionSource);
		connectionSource = null;
		closeQuietly(prevYearConn);
		prevYearConn = null;
		closeQuietly(prevTwoYearsConn);
		prevTwoYearsConn = null;
		closeQuietly(stmtAccount);
		stmtAccount = null;
		closeQuietly(stmtEpigrafe);
		stmtEpigrafe = null;
		closeQuietly(stmtCuenta);
		stmtCuenta = null;
		// Nulling stmtSumas lets the setters' asserts pass again and makes prepareCalculation
		// rebuild everything.
		closeQuietly(stmtSumas);
		stmtSumas = null;
		closeQuietly(stmtEpigrafeLookup);
		stmtEpigrafeLookup = null;
	}
}
