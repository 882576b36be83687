package app.accounting;

import client.jdbc.SqlSession;
import lib.util.XDate;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Session that accumulates the lines of accounting entries (asientos) into
 * the entry totals, the accounts' totals and the daily accumulators (ACUMDIA).
 */
public class EntryAccumulator extends SqlSession {

    /**
     * Each statement is prepared on first use and kept open until close(), so repeated calls reuse
     * it.
     */
    private PreparedStatement entryUpdate;
    private PreparedStatement dailyUpdate;
    private PreparedStatement dailyInsert;
    private PreparedStatement accountSelect;
    private PreparedStatement accountPeriodUpdate;
    private PreparedStatement accountTotalsUpdate;
    private PeriodCalendar calendar;
    /**
     * Period the cached accountPeriodUpdate was built for; -1 means no statement has been built
     * yet.
     */
    private int period = -1;
    /**
     * Reused buffer for building the period-specific UPDATE; it is cleared before each build.
     */
    private StringBuilder sqlBuffer = new StringBuilder();

   /**
    * Accumulates a single line of an accounting entry into the entry totals
    * and, unless the line has concept 2 or 3, into the period totals of the
    * account and all its ancestor accounts and the daily totals of the
    * account's four-digit group.
    *
    * @param entryId             the entry's code.
    * @param linDate             the line's date.
    * @param linAccount          the line's account.
    * @param linNoCuantia        the line's concept code, may be null.
    * @param linIsDebit          true when the amount goes to the debit side.
    * @param linAmount           the line's amount.
    * @param updateSaldos        true to update the account's RDEBE/RHABER totals.
    * @param refreshPeriodicas   true to require the period 0 date on concept 1 lines.
    */
    public void accumulate(Integer entryId, XDate linDate, String linAccount,
            Integer linNoCuantia, boolean linIsDebit, BigDecimal linAmount,
            boolean updateSaldos, boolean refreshPeriodicas) throws SQLException {
        // The local period shadows the field; this.period is the one that keys
        // accountPeriodUpdate.
        String day, account;
        int lev, period;

        // Checks the first call
        if (calendar == null) {
            // The calendar is created and attached on the first call only and is released in
            // close().
            calendar = new PeriodCalendar();
            calendar.attach(this);
        }

        // Checks the line's date
        checkLockDate(linDate);

        // Gets the line account's level.
        lev = linAccount.length();
        // Only movement-level accounts accept lines; the level is the length of the account code.
        if (lev != calendar.getMovementLevel()) {
            throw new SQLException("La cuenta " + linAccount + " no es de movimiento.");
        }

        // Checks the account's amount
        if (linAmount.signum() == 0) {
            // A zero amount is rejected before any row is written, so a failed call leaves no
            // partial totals.
            throw new SQLException("No se puede acumular un apunte nulo.");
        }

        // Gets the account's four-digit group
        day = linAccount.substring(0, 4);

        // Gets the line's period
        period = calendar.findPeriod(linDate);

        // Updates the accounts' period info
        if (this.period != period) {
            // The period UPDATE names the DEBEn/HABERn columns in its SQL text, so a line in
            // another period needs the statement rebuilt.
            closeQuietly(accountPeriodUpdate);
            accountPeriodUpdate = null;
            this.period = period;
        }

        // Updates the accounts on the line
        account = linAccount;
        // The entry totals are updated before the concept checks, so a concept violation throws
        // after ASIENTOS has already been changed.
        updateEntryTotals(entryId, linIsDebit, linAmount);

        // Lines with concept 1 must be dated on the date of period 0
        if (linNoCuantia != null && linNoCuantia == 1 && 
                !calendar.getPeriodDate(0).equals(linDate) && refreshPeriodicas) {
            // This check only applies when refreshPeriodicas is true.
            throw new SQLException("Sólo se permite apuntes con concepto 1 " +
                        "en la fecha " + calendar.getPeriodDate(0).getDMY());
        }
        
        // Lines with concept 2 or 3 and a positive amount must be dated on
        // the date of period 12
        if (linNoCuantia != null && (linNoCuantia == 2 || linNoCuantia == 3)) {
            // Only positive amounts are held to the period 12 date; zero or negative concept 2 or
            // 3 lines may carry any date.
            if (!calendar.getPeriodDate(12).equals(linDate) && linAmount.signum() > 0) {
                throw new SQLException("Sólo se permite apuntes con concepto 2 ó 3 " +
                    "en la fecha " + calendar.getPeriodDate(12).getDMY());
            }
            // Concept 2 and 3 lines stop here and skip the account, period and daily totals.
            return;
        }

        // Follows the account hierarchy
        updateAccountTotals(linAccount, linIsDebit, linAmount, updateSaldos);
        // The same line is added to the period columns of the account and of every ancestor up to
        // the one-character root.
        if (accountSelect == null) {
            accountSelect = prepare("SELECT CACUM FROM CUENTAS WHERE CODIGO=?");
        }
        while (account != null) {
            updateAccountPeriod(account, linIsDebit, linAmount);

            // Advance to the next account
            lev = account.length();
            // Codes longer than five characters find their parent in CUENTAS.CACUM; shorter ones
            // drop their last character. For example, "4300" goes to "430", then "43", then "4",
            // then stops.
            if (lev > 5) {
                accountSelect.setObject(1, account);
                ResultSet rset = accountSelect.executeQuery();
                // The result of next() is not checked, so an account code missing from CUENTAS
                // fails at getObject.
                rset.next();
                account = (String) rset.getObject("CACUM");
            } else if (lev > 1) {
                account = account.substring(0, lev - 1);
            } else {
                account = null;
            }
        }

        // Updates the daily accumulated amounts for the four-digit group
        updateDailyTotals(day, linDate, linIsDebit, linAmount);
    }

    /**
     * Dates on or before the lock date are rejected, so the lock date itself is closed too.
     */
    private void checkLockDate(XDate linDate) throws SQLException {
        XDate lockDate;

        lockDate = calendar.getLockDate();
        if (lockDate != null && linDate.compareTo(lockDate) <= 0) {
            throw new SQLException("Los asientos están bloqueados hasta '" +
                    lockDate.getDMY() + "'.");
        }
    }

    /**
     * Debit lines add the amount to DEBE and zero to HABER; credit lines do the reverse.
     */
    private void updateEntryTotals(Integer entryId, boolean linIsDebit,
            BigDecimal linAmount) throws SQLException {
        if (entryUpdate == null) {
            entryUpdate = prepare("UPDATE ASIENTOS SET DEBE=DEBE+?,"
                    + "HABER=HABER+? WHERE CODIGO=?");
        }
        entryUpdate.setObject(1, linIsDebit ? linAmount
                : DecimalConstants.ZERO);
        entryUpdate.setObject(2, linIsDebit ? DecimalConstants.ZERO
                : linAmount);
        entryUpdate.setObject(3, entryId);
        // Exactly one ASIENTOS row must match, otherwise the entry is reported as not found.
        if (entryUpdate.executeUpdate() != 1) {
            throw new SQLException("No se ha encontrado el asiento");
        }
    }

    private void updateDailyTotals(String day, XDate linDate,
            boolean linIsDebit, BigDecimal linAmount) throws SQLException {
        if (dailyUpdate == null) {
            dailyUpdate = prepare("UPDATE ACUMDIA SET DEBE=DEBE+?,"
                    + "HABER=HABER+? WHERE CUENTA=? AND FECHA=?");
        }
        dailyUpdate.setObject(1, linIsDebit ? linAmount
                : DecimalConstants.ZERO);
        dailyUpdate.setObject(2, linIsDebit ? DecimalConstants.ZERO
                : linAmount);
        dailyUpdate.setObject(3, day);
        dailyUpdate.setObject(4, linDate);
        // Update-then-insert: the first line for a group and date creates the ACUMDIA row with
        // that line's amounts.
        if (dailyUpdate.executeUpdate() != 1) {
            // No row yet for this account and date
            if (dailyInsert == null) {
                dailyInsert = prepare("INSERT INTO ACUMDIA (DEBE,HABER,CUENTA,"
                        + "FECHA) VALUES (?,?,?,?)");
            }
            dailyInsert.setObject(1, linIsDebit ? linAmount
                    : DecimalConstants.ZERO);
            dailyInsert.setObject(2, linIsDebit ? DecimalConstants.ZERO
                    : linAmount);
            dailyInsert.setObject(3, day);
            dailyInsert.setObject(4, linDate);
            if (dailyInsert.executeUpdate() != 1) {
                throw new SQLException("Error actualizando ACUMDIA");
            }
        }
    }

    /**
     * Does nothing unless updateSaldos is true; unlike the period totals, it touches only the
     * line's own account, not its ancestors.
     */
    public void updateAccountTotals(String acct, boolean linIsDebit,
            BigDecimal linAmount, boolean updateSaldos) throws SQLException {
        if (!updateSaldos) {
            return;
        }

        if (accountTotalsUpdate == null) {
            accountTotalsUpdate = prepare("UPDATE CUENTAS SET RDEBE=RDEBE+?,"
                    + "RHABER=RHABER+? WHERE CODIGO=?");
        }
        accountTotalsUpdate.setObject(1, linIsDebit ? linAmount
                : DecimalConstants.ZERO);
        accountTotalsUpdate.setObject(2, linIsDebit ? DecimalConstants.ZERO
                : linAmount);
        accountTotalsUpdate.setObject(3, acct);
        if (accountTotalsUpdate.executeUpdate() == 0) {
            throw new SQLException("Error actualizando en CUENTAS");
        }
    }
    
    private void updateAccountPeriod(String acct, boolean linIsDebit,
            BigDecimal linAmount) throws SQLException {
        String p;

        // The column suffix is the field period, for example DEBE3/HABER3 for period 3, so the
        // statement is only valid while that period is unchanged.
        if (accountPeriodUpdate == null) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("UPDATE CUENTAS SET ");
            p = "DEBE" + period;
            sqlBuffer.append(p + "=");
            sqlBuffer.append(p + "+?,");
            p = "HABER" + period;
            sqlBuffer.append(p + "=");
            sqlBuffer.append(p + "+? ");
            sqlBuffer.append("WHERE CODIGO=?");
            accountPeriodUpdate = prepare(sqlBuffer.toString());
        }
        accountPeriodUpdate.setObject(1, linIsDebit ? linAmount
                : DecimalConstants.ZERO);
        accountPeriodUpdate.setObject(2, linIsDebit ? DecimalConstants.ZERO
                : linAmount);
        accountPeriodUpdate.setObject(3, acct);
        // Zero rows means the account code is not in CUENTAS.
        if (accountPeriodUpdate.executeUpdate() == 0) {
            throw new SQLException("Error actualizando en CUENTAS");
        }
    }

    @Override
    public void close() throws SQLException {

        closeQuietly(entryUpdate);
        entryUpdate = null;

        closeQuietly(dailyUpdate);
        dailyUpdate = null;

        closeQuietly(dailyInsert);
        dailyInsert = null;

        closeQuietly(accountSelect);
        accountSelect = null;

        closeQuietly(accountPeriodUpdate);
        accountPeriodUpdate = null;

        closeQuietly(accountTotalsUpdate);
        accountTotalsUpdate = null;

        // The calendar is closed but not set to null.
        closeQuietly(calendar);
    }
}
