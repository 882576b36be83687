/*
 * Answers balance queries for an account as a single row of debit, credit and their difference.
 * processArray chooses the mode from the argument count. An account alone gets the sum of all
 * fourteen period column pairs of CUENTAS. An account plus a date starts from the stored
 * cumulative totals of a period and corrects them with entries or daily totals between that
 * period's date and the requested date. A third mode sums entries by imputation, and every mode
 * writes into the one shared resultRow, which fetchRow hands out once per computation.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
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

public class AccountBalanceQuery extends RowTypedSession {
    /**
     * Created on first use by getPeriodHelper and attached to this session; it supplies period
     * dates, period lookup and the movement-level digit count.
     */
    private PeriodCalendar periodHelper;

    private PreparedStatement accountCodeQuery;

    private PreparedStatement monthlyBalanceQuery;
    private PreparedStatement dailyTotalsQuery;
    private PreparedStatement entriesQuery;

    private GregorianCalendar calendar = new GregorianCalendar();
    /**
     * balanceDate, periodIndex, periodEndDate, previousPeriodDate and queryPeriod form one cache
     * that computeBalance rebuilds only when it receives a different date; they depend on the date
     * alone, so another account can reuse them.
     */
    private XDate balanceDate;
    private XDate previousPeriodDate;
    private XDate periodEndDate;
    /**
     * The day before period 0's date; a query for exactly this date returns zero totals without
     * any database access.
     */
    private XDate openingDate;
    private int periodIndex;
    private int queryPeriod;
    /**
     * Set by each computation when resultRow holds a result and cleared by fetchRow, so a caller
     * receives the row once and null afterwards.
     */
    private boolean hasRow;
    /**
     * The single row reused for every result: column 1 is debit, column 2 credit and column 3 the
     * balance.
     */
    private final SQLRow resultRow = newRowOf(resultRowType);

    private static final SQLRowType resultRowType = new SQLRowType();
    static {
        resultRowType.add("DEBE", Types.DECIMAL);
        resultRowType.add("HABER", Types.DECIMAL);
        resultRowType.add("SALDO", Types.DECIMAL);
    }

    @Override
    public void processArray(XArray args) throws SQLException {
        Iterator it = args.iterator();
        String account = (String) it.next();

        if (!it.hasNext()) {
            loadAccountBalance(account);
        } else {
            XDate date = XDate.get(it.next());
            assert(!it.hasNext());

            computeBalance(account, date);
        }
    }

    /**
     * Consulta el saldo acumulado de la cuenta.
     */
    public void loadAccountBalance(String account) throws SQLException {
        if (monthlyBalanceQuery == null)
            monthlyBalanceQuery = prepareBalance();

        // Period index 13 is the last column pair, so this adds DEBE0/HABER0 through
        // DEBE13/HABER13.
        sumPeriods(account, 13);
    }

    public void computeBalance(String account, XDate date) throws SQLException {
        if (monthlyBalanceQuery == null)
            monthlyBalanceQuery = prepareBalance();
        if (dailyTotalsQuery == null)
            dailyTotalsQuery = prepareDailyTotals();
        if (entriesQuery == null)
            entriesQuery = prepareEntries();

        // Computed once; for example, if period 0's date is the 31st, openingDate is the 30th.
        if (openingDate == null) {
            calendar.setTime(getPeriodDate(0));
            calendar.add(Calendar.DATE, -1);
            openingDate = new XDate(calendar);
        }

        // Accounts longer than the movement level are rejected before any query runs.
        if (account.length() > getAccountDigits())
            throw new SQLException("La cuenta "+ account +" tiene "+
                                   "más de "+ getAccountDigits() +
                                   " dígitos.");

        if (date.compareTo(openingDate) == 0) {
            hasRow = true;
            setTotals(DecimalConstants.ZERO, DecimalConstants.ZERO);
            return;
        }

        if (balanceDate == null || balanceDate.compareTo(date) != 0) {
            balanceDate = date;
            periodIndex = getPeriodIndex(balanceDate);
            periodEndDate = getPeriodDate(periodIndex);
            previousPeriodDate = null;
            queryPeriod = periodIndex;

            // Optimización: partir del saldo del periodo anterior si su
            // fecha es más cercana que la del actual, y luego calcular los
            // asientos que pueda haber entre ambas fechas.
            if (periodIndex > 0 && date.compareTo(periodEndDate) < 0) {
                previousPeriodDate = getPeriodDate(periodIndex - 1);

                long oldDateTime = previousPeriodDate.getTime();
                long newDateTime = balanceDate.getTime();
                long endDateTime = periodEndDate.getTime();

                assert(oldDateTime <= newDateTime &&
                       newDateTime <= endDateTime);

                // Starts from whichever stored period date is nearer to the query date. Example in
                // days: previous period date 0, query date 10, current period date 28 gives 10 <
                // 18, so the previous period's totals are used and later movements are added. With
                // query date 20, 20 is not below 8, so the current period is kept and movements
                // after day 20 are subtracted. On a tie the current period is kept.
                if ((newDateTime - oldDateTime) < (endDateTime - newDateTime))
                    queryPeriod = periodIndex - 1;
            }
        }

        // If the account has no CUENTAS row, hasRow ends up false and the method returns, so
        // fetchRow yields null.
        sumPeriods(account, queryPeriod);
        if (!hasRow)
            return;

        BigDecimal debit = resultRow.getBigDecimal(1);
        BigDecimal credit = resultRow.getBigDecimal(2);
        XDate from, toOrExcl;

        if (balanceDate.compareTo(periodEndDate) < 0) {
            ////////////////////////////////////////////////////////////////
            ///                                                          ///
            ///  El siguiente código realiza una de estas actividades:   ///
            ///                                                          ///
            ///  1) Recuperar el saldo del periodo actual y restar los   ///
            ///     totales posteriores a la fecha consultada.           ///
            ///  2) Recuperar el saldo del periodo anterior y sumar los  ///
            ///     totales hasta la fecha consultada.                   ///
            ///                                                          ///
            ////////////////////////////////////////////////////////////////

            if (queryPeriod == periodIndex) {
                // Subtracting case: the range runs from the day after the query date to the period
                // date.
                calendar.setTime(balanceDate);
                calendar.add(Calendar.DATE, 1);
                from = new XDate(calendar);
                toOrExcl = periodEndDate;
            } else {
                // Adding case: the range runs from the day after the previous period date to the
                // query date.
                calendar.setTime(previousPeriodDate);
                calendar.add(Calendar.DATE, 1);
                from = new XDate(calendar);
                toOrExcl = balanceDate;
            }

            ResultSet rset;
            // Accounts longer than four digits are corrected from individual APUNTES entries,
            // excluding concepts 2 and 3, over their movement-level subaccounts. Shorter accounts
            // use ACUMDIA daily totals over their four-digit subaccounts.
            if (account.length() > 4) {
                entriesQuery.setObject(2, from);
                entriesQuery.setObject(3, toOrExcl);
                // Null when the account already has the target length. The do-while then runs once
                // with the account itself; otherwise it runs the query for each returned code.
                rset = subAccountCodes(account, getAccountDigits());
                do {
                    if (rset != null) {
                        if (!rset.next())
                            break;
                        account = rset.getString(1);
                    }
                    entriesQuery.setObject(1, account);
                    ResultSet entries = entriesQuery.executeQuery();
                    while (entries.next()) {
                        boolean esDebe = entries.getBoolean(1);
                        BigDecimal valor = entries.getBigDecimal(2);
                        if (queryPeriod == periodIndex) {
                            if (esDebe)
                                debit = debit.subtract(valor);
                            else
                                credit = credit.subtract(valor);
                        } else {
                            if (esDebe)
                                debit = debit.add(valor);
                            else
                                credit = credit.add(valor);
                        }
                    }
                } while (rset != null);
            } else {
                dailyTotalsQuery.setObject(2, from);
                dailyTotalsQuery.setObject(3, toOrExcl);
                rset = subAccountCodes(account, 4);
                do {
                    if (rset != null) {
                        if (!rset.next())
                            break;
                        account = rset.getString(1);
                    }
                    dailyTotalsQuery.setObject(1, account);
                    ResultSet totals = dailyTotalsQuery.executeQuery();
                    while (totals.next()) {
                        if (queryPeriod == periodIndex) {
                            debit = debit.subtract(totals.getBigDecimal(1));
                            credit = credit.subtract(totals.getBigDecimal(2));
                        } else {
                            debit = debit.add(totals.getBigDecimal(1));
                            credit = credit.add(totals.getBigDecimal(2));
                        }
                    }
                } while (rset != null);
            }
        } else {
            // Reached when the query date is not before the period date; the assert expects them
            // to be equal, and then the cumulative totals need no correction.
            assert(balanceDate.compareTo(periodEndDate) <= 0);
        }

        setTotals(debit, credit);
    }

    /**
     * Reads the account's CUENTAS row, where the periods' DEBE/HABER pairs sit in consecutive
     * columns. For example, maxPeriod 2 reads columns 1 to 6: DEBE0, HABER0, DEBE1, HABER1, DEBE2,
     * HABER2.
     */
    private void sumPeriods(String account, int maxPeriod) throws SQLException {
        monthlyBalanceQuery.setObject(1, account);
        ResultSet rset = monthlyBalanceQuery.executeQuery();
        if (!rset.next()) {
            hasRow = false;
            return;
        }

        BigDecimal totalDebe = DecimalConstants.ZERO;
        BigDecimal totalHaber = DecimalConstants.ZERO;

        int j = 1;
        for (int i = 0; i <= maxPeriod; i++) {
            totalDebe = totalDebe.add(rset.getBigDecimal(j++));
            totalHaber = totalHaber.add(rset.getBigDecimal(j++));
        }

        hasRow = true;
        setTotals(totalDebe, totalHaber);
    }

    /**
     * Returns the codes at level digits that lie strictly between account and account padded with
     * 9s. For example, account 43 at 4 digits queries codes greater than 43 and less than 4399.
     * Returns null when account already has that many digits, and callers then use the account
     * itself.
     */
    private ResultSet subAccountCodes(String account, int digits)
        throws SQLException
    {
        if (account.length() == digits)
            return null;

        if (accountCodeQuery == null)
            accountCodeQuery = prepare("SELECT CODIGO" +
                                       " FROM CUENTAS" +
                                       " ORDER BY NIVEL,CODIGO" +
                                       " INDEX NIVEL=?," +
                                       "CODIGO>?,CODIGO<?");
        int i = 1;
        accountCodeQuery.setObject(i++, Integer.valueOf(digits));
        accountCodeQuery.setObject(i++, account);
        accountCodeQuery.setObject(i++, padAccountCode(account, digits));
        return accountCodeQuery.executeQuery();
    }

    /**
     * For example, 43 with totalDigits 4 gives 4399; an account already that long is returned
     * unchanged.
     */
    private static String padAccountCode(String account, int totalDigits) {
        StringBuilder buf = new StringBuilder(totalDigits);
        buf.append(account);
        while (buf.length() < totalDigits)
            buf.append('9');
        return buf.toString();
    }

    /**
     * Selects the 28 columns DEBE0,HABER0 through DEBE13,HABER13, in the order sumPeriods reads
     * them.
     */
    private PreparedStatement prepareBalance() {
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT DEBE0,HABER0");
        for (int i = 1; i <= 13; i++)
            buf.append(",DEBE"+ i +",HABER"+ i);
        buf.append(" FROM CUENTAS WHERE CODIGO=?");
        return prepare(buf.toString());
    }

    private PreparedStatement prepareDailyTotals() {
        return prepare("SELECT DEBE,HABER" +
                       " FROM ACUMDIA ORDER BY CUENTA,FECHA" +
                       " INDEX CUENTA=?,FECHA>?,FECHA<?");
    }

    private PreparedStatement prepareEntries() {
        return prepare("SELECT ESDEBE,VALOR" +
                       " FROM APUNTES WHERE CONCEP<>2 AND CONCEP<>3" +
                       " ORDER BY CUENTA,FECHA,ASIENTO,LINEA" +
                       " INDEX CUENTA=?,FECHA>?,FECHA<?");
    }

    private PeriodCalendar getPeriodHelper() {
        if (periodHelper == null) {
            periodHelper = new PeriodCalendar();
            periodHelper.attach(this);
        }
        return periodHelper;
    }

    private int getAccountDigits() throws SQLException {
        return getPeriodHelper().getMovementLevel();
    }

    private int getPeriodIndex(XDate date) throws SQLException {
        return getPeriodHelper().findPeriod(date);
    }

    private XDate getPeriodDate(int index) throws SQLException {
        return getPeriodHelper().getPeriodDate(index);
    }

    private PreparedStatement imputationQuery;

    private PreparedStatement prepareImputation() {
        return prepare("SELECT ESDEBE,VALOR" +
                       " FROM APUNTES WHERE CONCEP<>2 AND CONCEP<>3" +
                       " ORDER BY CUENTA,IMPUTACION,FECHA" +
                       " INDEX CUENTA=?,IMPUTACION=?,FECHA<?");
    }

    /**
     * Calcula el saldo según imputaciones.
     */
    public void computeImputationBalance(String account, String imputation,
                                         XDate date) throws SQLException {
        // Sums every entry of the account, or of each of its movement-level subaccounts, that has
        // the given imputation and falls under the FECHA<? bound, excluding concepts 2 and 3.
        // Unlike computeBalance, it always sets hasRow and yields zero totals when nothing
        // matches.
        if (imputation == null)
            throw new IllegalArgumentException("Imputación null");

        if (imputationQuery == null)
            imputationQuery = prepareImputation();

        ResultSet rset = subAccountCodes(account, getAccountDigits());

        BigDecimal totalDebe =  DecimalConstants.ZERO;
        BigDecimal totalHaber =  DecimalConstants.ZERO;

        // Parameters 2 and 3 stay fixed, and the loop sets parameter 1 for each subaccount.
        imputationQuery.setObject(2, imputation);
        imputationQuery.setObject(3, date);

        // Si la cuenta no es de movimiento, recorrer sus subcuentas.
        do {
            if (rset != null) {
                if (!rset.next())
                    break;
                account = rset.getString(1);
            }
            imputationQuery.setObject(1, account);
            ResultSet entries = imputationQuery.executeQuery();
            while (entries.next()) {
                BigDecimal valor = entries.getBigDecimal(2);
                if (entries.getBoolean(1)) // Es debe
                    totalDebe = totalDebe.add(valor);
                else
                    totalHaber = totalHaber.add(valor);
            }
        } while (rset != null);

        hasRow = true;
        setTotals(totalDebe, totalHaber);
    }

    /**
     * For example, debit 150.00 and credit 40.00 give a balance of 110.00.
     */
    private void setTotals(BigDecimal debit, BigDecimal credit) {
        resultRow.set(1, debit);
        resultRow.set(2, credit);
        resultRow.set(3, debit.subtract(credit));
    }

    @Override
    public SQLRow fetchRow() {
        // The local copy lets the flag be cleared before returning, so repeated calls return null
        // until another computation sets it again.
        boolean hasRow = this.hasRow;
        this.hasRow = false;
        return hasRow ? resultRow : null;
    }

    @Override
    public void close() throws SQLException {
        // The statement fields are nulled so that a later use of the session prepares them again.
        closeQuietly(accountCodeQuery);
        accountCodeQuery = null;

        closeQuietly(monthlyBalanceQuery);
        monthlyBalanceQuery = null;
        closeQuietly(dailyTotalsQuery);
        dailyTotalsQuery = null;
        closeQuietly(entriesQuery);
        entriesQuery = null;
        closeQuietly(imputationQuery);
        imputationQuery = null;
        closeQuietly(periodHelper);
    }
}
