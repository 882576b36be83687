/*
 * Computes an account's balance at a date and, when amortizations are enabled, adjusts it for
 * amortization amounts. The constructor fixes a window of one year on either side of the given
 * date. It then fills two per-account maps: schedule amounts per period, both recorded and
 * projected, and amortization entries already posted, per date. getBalance reads the stored
 * balance through AccountBalanceQuery, adds the prorated period amounts and subtracts the posted
 * ones up to the query date. Account codes are cut to a common length, and an optional imputation
 * filters which accounts take part.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XDate;

//----------------------------------------------------------------------------------
public class AccountBalance extends SqlSession {

	/**
	 * When false, the constructor loads nothing and getBalance returns the stored balance
	 * unchanged.
	 */
	private boolean useAmortizations;
	/**
	 * Length to which account codes are cut before they key the amount maps; never below 4 once
	 * amortizations are loaded.
	 */
	private int amortDigits;

	/**
	 * Prepared by isImputedAccount on first use and reused for every account lookup after that;
	 * released in close.
	 */
	private PreparedStatement psImputation;
	private AccountBalanceQuery balanceQuery;

	/**
	 * Set by setPeriod: queryDate is the constructor's date, lastDayLastYear is one year before it
	 * and expiringDay is one year after it.
	 */
	private XDate queryDate;
	private XDate lastDayLastYear;
	private XDate expiringDay;

	/**
	 * Inner maps are TreeMaps ordered by date, so sumDateAmounts can stop at the first later date.
	 */
	private TreeMap dateAmounts;	// cuenta -> {fecha -> importe}
	/**
	 * Inner maps are HashMaps keyed by PeriodKey, and amounts under an equal key are added
	 * together.
	 */
	private TreeMap periAmounts;	// cuenta -> {PeriodKey -> importe}

	/**
	 * Keys for the year ending at queryDate and the year starting at it; createKey hands these
	 * same objects back for matching spans.
	 */
	private PeriodKey lastYearKey;
	private PeriodKey thisYearKey;
	private String imputation;

	private GregorianCalendar calendar;

	//----------------------------------------------------------------------------------

	public AccountBalance(SqlSession session,
					boolean withAmort, int acctDigits, XDate date, String imputation)
			throws SQLException {

		// Delegates with the session's connection, so both objects work on one connection.
		this(session.getConnection(), withAmort, acctDigits, date, imputation);
	}
	public AccountBalance(Connection connection,
					boolean withAmort, int acctDigits, XDate date, String imputation)
			throws SQLException {

		dateAmounts = new TreeMap();
		periAmounts = new TreeMap();
		calendar = new GregorianCalendar();

		// The connection is attached before any query below is prepared or created.
		attach(connection);
		this.useAmortizations = withAmort;
		this.imputation = imputation;

		if (balanceQuery==null) {
			balanceQuery = new AccountBalanceQuery();
			balanceQuery.attach(this);
		}
		// setPeriod must run before both loaders because they read its dates and keys.
		if (withAmort) {
			// Example: 3 digits gives 4, and 6 gives 6.
			amortDigits = (acctDigits < 4 ? 4 : acctDigits);
			setPeriod(date);
			loadAmortizations();
			loadAccountingEntries();
		}
	}
	//----------------------------------------------------------------------------------

	private void setPeriod(XDate date) throws SQLException {

		// For a query date D the calendar is reset to D before each shift, giving lastDayLastYear
		// = D minus one year and expiringDay = D plus one year; the two keys then cover the year
		// before D and the year after it.
		queryDate = date;
		calendar.setTime(date);
		calendar.add(calendar.YEAR, -1);
		lastDayLastYear = new XDate(calendar);
		calendar.setTime(date);
		calendar.add(calendar.YEAR, 1);
		expiringDay = new XDate(calendar);
		lastYearKey = new PeriodKey(lastDayLastYear, queryDate);
		thisYearKey = new PeriodKey(queryDate, expiringDay);
	}
	//----------------------------------------------------------------------------------

	private void loadAmortizations() throws SQLException {

		// For each schedule still open after lastDayLastYear, amounts are spread as period amounts
		// in two steps: first the recorded lines after lastDayLastYear, then the amounts the
		// schedule reader projects up to queryDate and expiringDay. Each amount goes to the
		// CUDOTAC account, and its negation goes to the CUAMACU account.
		try (AmortizationScheduleReader amreader = new AmortizationScheduleReader()) {
		try (SQLQuery amq = createQuery("SELECT TIPO,CODIGO,CUDOTAC,CUAMACU,ACUMULADA FROM AMORTIZ"
							+ " WHERE FECHAFIN=NULL OR FECHAFIN>'" + lastDayLastYear
							+ "'"
							+ " ORDER BY TIPO,CODIGO")) {
			try (PreparedStatement psInitialDate = prepare(
							"SELECT FECHAINI FROM AMORDAT"
							+ " ORDER BY TIPO,CODIGO,FECHAINI"
							+ " INDEX TIPO=?,CODIGO=?")) {
				try (SQLQuery lineQuery = createQuery(
							"SELECT FECHAINI,FECHA,IMPORTE FROM AMORLIN"
							+ " WHERE FECHA>'" + lastDayLastYear + "'"
							+ " ORDER BY TIPO,CODIGO,FECHAINI"
							+ " INDEX TIPO=?,CODIGO=?")) {
					// The reader shares this session's connection.
					amreader.attach(this);
					psInitialDate.setFetchSize(1);
					amq.run();
					while (amq.hasNext()) {
						Integer tipocuo = amq.getInteger("TIPO");
						Integer codcuo = amq.getInteger("CODIGO");
						String debtAcct = amq.getString("CUDOTAC");
						String credAcct = amq.getString("CUAMACU");
						BigDecimal accumulated = amq.getBigDecimal("ACUMULADA");

						// A null start means the schedule has no start dates, so it is skipped.
						XDate periodEnd = findAmortizationStart(psInitialDate, tipocuo, codcuo);
						if (periodEnd!=null) {
							// Buscar apuntes de amortización ya en la base de datos
							lineQuery.set(1,tipocuo);
							lineQuery.set(2,codcuo);
							// Lines come in FECHAINI order, and each covers the span from the
							// previous line's FECHA, or the start found above, to its own FECHA.
							lineQuery.run();
							while (lineQuery.hasNext()) {
								XDate periodStart = periodEnd;
								periodEnd = lineQuery.getDate("FECHA");
								// A span of zero length, or one starting before lastDayLastYear,
								// is moved to start at lastDayLastYear.
								if (periodStart.equals(periodEnd) || periodStart.compareTo(lastDayLastYear) < 0) {
									periodStart = lastDayLastYear;
								}
								BigDecimal amount = lineQuery.getBigDecimal("IMPORTE");
								addPeriodAmount(debtAcct, periodStart, periodEnd,  amount);
								addPeriodAmount(credAcct, periodStart, periodEnd, amount.negate());
								lineQuery.next();
							}
							// Extrapolar para periodos futuros
							XDate dates[] = { this.queryDate, this.expiringDay };
							// Each target date is handled at most once. A target that periodEnd
							// already reaches is skipped, and each projection continues from the
							// last periodEnd with the updated accumulated total.
							for (int k=0; k<dates.length; k++) {
								XDate date = dates[k];
								XDate periodStart = periodEnd;
								if (periodEnd != null && periodEnd.compareTo(date) >= 0) {
									continue;
								}
								// Example: if the recorded lines end before queryDate, the first
								// pass projects the installment up to queryDate and the second
								// pass projects the one up to expiringDay.
								amreader.openSchedules(false, date, tipocuo, codcuo, periodEnd, accumulated);
								SQLRow amrow = amreader.fetchRow();
								if (amrow==null) {
									continue;
								}
								BigDecimal amount = amrow.getBigDecimal("IMPORTE");
								periodEnd = amrow.getDate("FECHA");
								addPeriodAmount(debtAcct, periodStart, periodEnd,  amount);
								addPeriodAmount(credAcct, periodStart, periodEnd, amount.negate());
								accumulated = accumulated.add(amount);
								// Nothing is left pending, so the schedule is finished and the
								// later target is not projected.
								if (amrow.getBigDecimal("PENDIENTE").signum()==0) {
									break;
								}
							}
						}
						// Advances only after the current row's columns have been used.
						amq.next();
					}
				}
			}
		}
		}
	}
	//----------------------------------------------------------------------------------

	private XDate findAmortizationStart(
				PreparedStatement psInitialDate,
				Integer tipocuo,
				Integer codcuo)
			throws SQLException {
		

		XDate initialDate = null;
		XDate nextYear = null;
		// Start dates arrive in ascending order. The day before the first start is kept. The first
		// start strictly between lastDayLastYear and queryDate ends the scan, and the day before
		// it is returned instead.
		psInitialDate.setObject(1, tipocuo);
		psInitialDate.setObject(2, codcuo);
		ResultSet rs = psInitialDate.executeQuery();
		while (rs.next()) {
			XDate date = (XDate)rs.getObject("FECHAINI");
			if (initialDate==null) {
				calendar.setTime(date);
				calendar.add(calendar.DAY_OF_MONTH, -1);
				initialDate = new XDate(calendar);
			}
			// Example: with start S1 before lastDayLastYear and start S2 inside the window, the
			// result is the day before S2; with only S1, the result is lastDayLastYear.
			if (date.compareTo(lastDayLastYear) > 0 && date.compareTo(queryDate) < 0) {
				calendar.setTime(date);
				calendar.add(calendar.DAY_OF_MONTH, -1);
				nextYear = new XDate(calendar);
				break;
			}
		}
		if (nextYear != null) {
			// Un tramo empieza entre lastDayLastYear y queryDate:
			// se toma el día anterior a su inicio
			return nextYear;
		}
		if (initialDate==null) {
			// Sin fechas de inicio: no tiene amortizaciones
			return null;
		}
		if (lastDayLastYear.compareTo(initialDate) > 0) {
			// Empezó antes de lastDayLastYear: se cuenta desde lastDayLastYear
			return lastDayLastYear;
		}
		// Empezó después de lastDayLastYear: día anterior al primer inicio
		return initialDate;
	}
	//----------------------------------------------------------------------------------

	private void loadAccountingEntries() throws SQLException {

		// Posted amortization lines (ASIENTO>0) are summed per account on their journal entry's
		// date, with the same debit and credit signs as the schedule amounts, so getBalance can
		// subtract what the stored balance already holds.
		try (PreparedStatement psEntrie = prepare("SELECT A.CUDOTAC,A.CUAMACU,S.FECHA,IMPORTE"
						+ " FROM AMORLIN,AMORTIZ A,ASIENTOS S"
						+ " WHERE TIPO=A.TIPO AND CODIGO=A.CODIGO AND ASIENTO=S.CODIGO"
						+ " ORDER BY ASIENTO"
						+ " INDEX ASIENTO>0")) {
			ResultSet rs = psEntrie.executeQuery();
			while (rs.next()) {
				String debtAcct = rs.getString("A.CUDOTAC");
				String credAcct = rs.getString("A.CUAMACU");
				XDate date = (XDate)rs.getObject("S.FECHA");
				BigDecimal amount = rs.getBigDecimal("IMPORTE");
				addDateAmount(debtAcct, date, amount);
				addDateAmount(credAcct, date, amount.negate());
			}
		}
	}

	//----------------------------------------------------------------------------------

	private PeriodKey createKey(XDate date0, XDate date1) {

		// A null start is read as lastDayLastYear. A span equal to one of the two standard periods
		// gets that shared key object, and any other span gets a new key.
		if (date0==null) {
			date0 = lastDayLastYear;
		}
		if (lastYearKey.start.equals(date0) && lastYearKey.end.equals(date1)) {
			return lastYearKey;
		}
		if (thisYearKey.start.equals(date0) && thisYearKey.end.equals(date1)) {
			return thisYearKey;
		}
		return new PeriodKey(date0, date1);
	}
	//----------------------------------------------------------------------------------

	private void addPeriodAmount(String account, XDate date0, XDate date1, BigDecimal amount)
					 throws SQLException {

		// Accounts outside the requested imputation are dropped. The rest are cut to amortDigits,
		// so with four digits 681000 becomes 6810 and its subaccounts share one entry. Adding 100
		// and then -30 under one key leaves 70.
		if (!isImputedAccount(account)) {
			return;
		}
		if (account.length() > this.amortDigits) {
			account = account.substring(0, this.amortDigits);
		}
		PeriodKey key = createKey(date0, date1);
		HashMap datesMap = (HashMap)periAmounts.get(account);
		if (datesMap==null) {
			datesMap = new HashMap();
			datesMap.put(key, amount);
			periAmounts.put(account, datesMap);
		}
		else {
			BigDecimal baseAmount = (BigDecimal)datesMap.get(key);
			datesMap.put(key, (baseAmount==null ? amount : baseAmount.add(amount)));
		}
	}
	//----------------------------------------------------------------------------------

	private void addDateAmount(String account, XDate date, BigDecimal amount)
					 throws SQLException {

		// Filtering and truncation match addPeriodAmount, but amounts are keyed by posting date,
		// and amounts on an equal date are summed.
		if (!isImputedAccount(account)) {
			return;
		}
		if (account.length() > this.amortDigits) {
			account = account.substring(0, this.amortDigits);
		}
		TreeMap datesMap = (TreeMap)dateAmounts.get(account);
		if (datesMap==null) {
			datesMap = new TreeMap();
			datesMap.put(date, amount);
			dateAmounts.put(account, datesMap);
		}
		else {
			BigDecimal baseAmount = (BigDecimal)datesMap.get(date);
			datesMap.put(date, (baseAmount==null ? amount : baseAmount.add(amount)));
		}
	}
	//----------------------------------------------------------------------------------

	private boolean isImputedAccount(String acctCode) throws SQLException {

		// With no imputation, every account counts. Otherwise the account's IMPUTACION must equal
		// it, and an unknown code raises SQLException, which propagates out of the constructor.
		if (imputation==null) {
			return true;
		}
		if (psImputation==null) {
			psImputation = prepare("SELECT IMPUTACION FROM CUENTAS WHERE CODIGO=?");
		}
		psImputation.setObject(1, acctCode);
		ResultSet rs = psImputation.executeQuery();
		if (!rs.next()) {
			throw new SQLException("No existe la cuenta: " + acctCode);
		}
		return imputation.equals(rs.getObject(1));
	}
	//----------------------------------------------------------------------------------

	private BigDecimal sumPeriodAmounts(String account, XDate date) {

		BigDecimal totalAmount = DecimalConstants.ZERO;
		
		// Covers every stored code that sorts between the account and the account followed by
		// 999999; for example, 68 matches 680 and 6810. Each period amount contributes the share
		// that PeriodKey.prorate gives for the date.
		Iterator iterator = periAmounts.subMap(account, account + "999999").values().iterator();
		while (iterator.hasNext()) {
			HashMap datesMap = (HashMap)iterator.next();
			Iterator iter = datesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				PeriodKey key = (PeriodKey)entry.getKey();
				BigDecimal amount = (BigDecimal)entry.getValue();
				totalAmount = totalAmount.add(key.prorate(date, amount));
			}
		}
		return totalAmount;
	}
	//----------------------------------------------------------------------------------

	private BigDecimal sumDateAmounts(String account, XDate date) {

		BigDecimal totalAmount = DecimalConstants.ZERO;

		Iterator iterator = dateAmounts.subMap(account, account + "999999").values().iterator();
		while (iterator.hasNext()) {
			TreeMap datesMap = (TreeMap)iterator.next();
			Iterator iter = datesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				// Dates are ascending, so the first later date ends the scan; amounts dated on the
				// query date itself are included.
				if (((XDate)entry.getKey()).compareTo(date) > 0) {
					break;
				}
				totalAmount = totalAmount.add((BigDecimal)entry.getValue());
			}
		}
		return totalAmount;
	}
	//----------------------------------------------------------------------------------

	public BigDecimal getBalance(String acctCode, XDate qdate) throws SQLException {

		// The stored balance is the third column of the balance query's row, and a missing row
		// gives null.
		if (imputation==null) {
			balanceQuery.computeBalance(acctCode, qdate);
		}
		else {
			balanceQuery.computeImputationBalance(acctCode, imputation, qdate);
		}
		SQLRow row = balanceQuery.fetchRow();
		if (row==null) {
			return null;
		}
		BigDecimal balance = row.getBigDecimal(3);
		if (!useAmortizations) {
			return balance;
		}
		// Cut the same way as when loading, so a detailed code sums its whole group at
		// amortDigits.
		if (acctCode.length()>amortDigits) {
			acctCode = acctCode.substring(0,amortDigits);
		}
		// Apuntes amortizacion del ejercicio que abarca la fecha verificada
		balance = balance.add(sumPeriodAmounts(acctCode, qdate));

		// Apuntes amortizacion ya contabilizados hasta la fecha verificada
		balance = balance.subtract(sumDateAmounts(acctCode, qdate));
		
		return balance;
	}
	//----------------------------------------------------------------------------------

	@Override
	public void close() throws SQLException {

		// The field is cleared so a later isImputedAccount call would prepare the statement again.
		closeQuietly(psImputation);
		this.psImputation = null;
		
		closeQuietly(balanceQuery);
	}
}
//----------------------------------------------------------------------------------
