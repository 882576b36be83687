/*
 * Lists, under each balance heading, the level-4 accounts that fail the balance usage check, and
 * marks whether each account has any movement. processArray prepares three statements and opens
 * only the heading cursor. fetchRow alternates between a heading row from BALANCES and the
 * accounts scanned after it, and keeps the last even and odd heading codes in lastCodes. Every
 * call returns the same row object, so a result must be consumed before the next call.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** Summary of which accounts of the plan are used and which are not. */
public class AccountUsageReport extends RowTypedSession {

    private PreparedStatement accountStmt;
    private PreparedStatement balanceAccountStmt;
    private PreparedStatement balancesStmt;
    private ResultSet accountRows;
    private ResultSet balanceRows;
    /**
     * Last heading codes seen: index 0 holds the last even code and index 1 the last odd one
     * (grupo % 2). A zero entry stops the usage check loop early.
     */
    private int[] lastCodes = new int[2];

    /** The row loaded by <code>fetchRow</code>. */
    private final SQLRow row = newRowOf(rowType);

    /** The associated type of the values set in <code>row</code>. */
    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add("CODIGO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UTILIZ", Types.CHAR);
    }

    /** {@inheritDoc} */
    @Override
    public void processArray(XArray array) throws SQLException {
        // Takes no parameters. close runs first so that a repeated call does not leave earlier
        // statements open.
        assert array.isEmpty();
        close();
        StringBuilder query = new StringBuilder();
        query.append("SELECT CODIGO,NOMBRE");
        // Columns 3 and 4 are the sums of DEBE0..DEBE13 and HABER0..HABER13. Together with DEBEANT
        // and HABERANT (columns 5 and 6) they are the four amounts that fetchRow tests for zero.
        query.append(",DEBE0");
        for (int i = 1; i < 14; i++)
            query.append("+DEBE" + i);
        query.append(",HABER0");
        for (int i = 1; i < 14; i++)
            query.append("+HABER" + i);
        query.append(",DEBEANT,HABERANT ");
        query.append("FROM CUENTAS ORDER BY NIVEL,CODIGO ");
        query.append("INDEX NIVEL=4,CODIGO>?,CODIGO<?");
        accountStmt = prepare(query.toString());
        accountRows = null;
        query.setLength(0);
        query.append("SELECT CUENTA FROM BALEPICU ");
        query.append("ORDER BY BALANCE DESC,CUENTA DESC ");
        query.append("INDEX BALANCE=?,CUENTA>?");
        balanceAccountStmt = prepare(query.toString());
        // Only the first row of each usage lookup is read, so fetching one row at a time is
        // enough.
        balanceAccountStmt.setFetchSize(1);
        query.setLength(0);
        query.append("SELECT CODIGO,NOMBRE FROM BALANCES ");
        query.append("ORDER BY CODIGO INDEX CODIGO>1,CODIGO<5");
        balancesStmt = prepare(query.toString());
        balanceRows = balancesStmt.executeQuery();
    }

    /** {@inheritDoc} */
    @Override
    public SQLRow fetchRow() throws SQLException {
        // Find an account which is not used in any balance.
        while (accountRows != null && accountRows.next()) {
            String code = accountRows.getString("CODIGO");
            balanceAccountStmt.setObject(2, code);
            // Checks the account against lastCodes[0] and then lastCodes[1]. The loop stops once
            // the account is found used or at the first zero code, so with {4, 3} both balances
            // are tried and with {5, 0} only balance 5.
            for (int i = 0; i < 2 && (code != null && lastCodes[i] != 0); i++) {
                balanceAccountStmt.setObject(1, Integer.valueOf(lastCodes[i]));
                ResultSet usages = balanceAccountStmt.executeQuery();
                // The account counts as used when its code starts with the first CUENTA returned
                // for that balance, so a short CUENTA covers every code it prefixes.
                if (usages.next() && code.startsWith(usages.getString(1)))
                    code = null;
            }
            if (code != null) {
                row.set(1, code);
                row.set(2, accountRows.getString("NOMBRE"));
                // UTILIZ is "no" only when both period sums and both ANT amounts are zero. Any
                // nonzero amount gives the marked value.
                if (accountRows.getBigDecimal(3).signum() == 0
                    && accountRows.getBigDecimal(4).signum() == 0
                    && accountRows.getBigDecimal(5).signum() == 0
                    && accountRows.getBigDecimal(6).signum() == 0)
                    row.set(3, "no");
                else
                    // Detected account movements.
                    row.set(3, "*** S\u00cd ***");
                return row;
            }
        }
        // Reached only when the account cursor is missing or exhausted, so a heading never
        // interrupts an account list.
        if (balanceRows.next()) {
            // Row with a balance heading.
            int grupo = balanceRows.getInt(1);
            // Example: heading 3 stores 3 in lastCodes[1] and starts no scan. Heading 4 then
            // stores 4 in lastCodes[0], so accounts 1000 to 7999 are checked against balances 4
            // and 3.
            lastCodes[grupo % 2] = grupo;
            row.set(1, Integer.toString(grupo));
            row.set(2, balanceRows.getString(2));
            row.set(3, null);
            if (grupo % 2 == 0 || grupo == 5) {
                String min, max;
                if (grupo == 5) {
                    // For code 5 the odd slot is cleared, so accounts 8000 to 9999 are checked
                    // against balance 5 alone.
                    lastCodes[0] = 5;
                    lastCodes[1] = 0;
                    min = "8000";
                    max = "9999";
                } else {
                    min = "1000";
                    max = "7999";
                }
                accountStmt.setObject(1, min);
                accountStmt.setObject(2, max);
                accountRows = accountStmt.executeQuery();
            }
            return row;
        } else {
            // The end.
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        closeQuietly(accountStmt);
        accountStmt = null;
        accountRows = null;
        closeQuietly(balanceAccountStmt);
        balanceAccountStmt = null;
        closeQuietly(balancesStmt);
        balancesStmt = null;
        // With the cursors dropped, fetchRow needs a new processArray call before it can run
        // again.
        balanceRows = null;
    }
}
