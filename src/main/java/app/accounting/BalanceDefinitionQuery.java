/*
 * Lists the definition of one balance as nested rows: the balance heading, then its epigraphs, and
 * under an epigraph of type C or F the accounts or summed balances that feed it. processArray
 * binds the balance code into four queries but runs only the balance query. fetchRow runs the
 * epigraph query when it returns the heading, and the account or sum query when it returns an
 * epigraph of that type. Because fetchRow tests the queries from the innermost level outward, an
 * epigraph's sub-rows are drained before the next epigraph, and the epigraphs before the next
 * heading. Every call returns the same row object with its columns cleared first.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** 
 * Balance defined as a list of accumulators, formulas and accounts,
 * one group beneath another.
 */
public class BalanceDefinitionQuery extends RowTypedSession {

    /**
     * Balance code given to processArray. Sum rows that point back to this balance leave BALASUM
     * empty.
     */
    private Integer balanceCode;
    private SQLQuery balanceQuery;
    private SQLQuery epigrafeQuery;
    private SQLQuery accountQuery;
    private SQLQuery sumQuery;

    /** The row loaded by <code>fetchRow</code>. */
    private final SQLRow row = newRowOf(rowType);

    /** The associated type of the values set in <code>row</code>. */
    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add("BALANCE", Types.CHAR);
        rowType.add("GRUPO1", Types.CHAR);
        rowType.add("GRUPO2", Types.CHAR);
        rowType.add("GRUPO", Types.CHAR);
        rowType.add("EPIGRAFE", Types.CHAR);
        rowType.add("ENOMBRE", Types.CHAR);
        rowType.add("TIPO", Types.CHAR);
        rowType.add("SOLOPOS", Types.CHAR);
        rowType.add("SOLOACT", Types.CHAR);
        rowType.add("INVISIBLE", Types.CHAR);
        rowType.add("CUENTA", Types.CHAR);
        rowType.add("CNOMBRE", Types.CHAR);
        rowType.add("SDEUPOS", Types.CHAR);
        rowType.add("SACRPOS", Types.CHAR);
        rowType.add("BALASUM", Types.INTEGER);
        rowType.add("SIGNO", Types.CHAR);
        rowType.add("GRUPOSUM", Types.CHAR);
        rowType.add("EPISUM", Types.CHAR);
    }

    /** {@inheritDoc} */
    @Override
    public void processArray(XArray array) throws SQLException {
        // Expects exactly one value, the balance code as an Integer.
        assert array.size() == 1;
        balanceCode = (Integer) array.get(0);
        close();
        balanceQuery = createQuery("SELECT NOMBRE,GRUPO1,GRUPO2 FROM BALANCES WHERE CODIGO=?");
        balanceQuery.set(1, balanceCode);
        balanceQuery.run();
        // The epigraph, account and sum queries keep parameter 1 fixed at the balance. Parameters
        // 2 and 3 of the account and sum queries are bound for each epigraph in fetchRow.
        epigrafeQuery = createQuery("SELECT GRUPO,EPIGRAFE,NOMBRE,TIPO"
                                    + ",SOLOPOS,SOLOACT,INVISIBLE FROM BALANEPI"
                                    + " ORDER BY BALANCE,GRUPO,LINEA INDEX BALANCE=?");
        epigrafeQuery.set(1, balanceCode);
        accountQuery = createQuery("SELECT CUENTA,C.NOMBRE,SDEUPOS,SACRPOS FROM BALEPICU,CUENTAS C"
                                    + " WHERE CUENTA=C.CODIGO"
                                    + " ORDER BY BALANCE,GRUPO,EPIGRAFE,CUENTA"
                                    + " INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
        accountQuery.set(1, balanceCode);
        sumQuery = createQuery("SELECT BALASUM,POSITIVO,GRUPOSUM,EPISUM FROM BALEPISUM"
                               + " ORDER BY BALANCE,GRUPO,EPIGRAFE"
                               + " INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
        sumQuery.set(1, balanceCode);
    }

    /** {@inheritDoc} */
    @Override
    public SQLRow fetchRow() throws SQLException {
        // First the list of accounts.
        row.setNulls();
        // Because every column is cleared above, an account row carries only CUENTA, CNOMBRE and
        // the two sign columns.
        if (accountQuery.hasNext()) {
            row.set("CUENTA", accountQuery);
            row.set("CNOMBRE", accountQuery, "C.NOMBRE");
            Boolean sdeupos, sacrpos;
            // A null flag leaves its column empty; true shows "+" and false shows "-".
            if ((sdeupos = (Boolean) accountQuery.get("SDEUPOS")) != null)
                row.set("SDEUPOS", sdeupos.booleanValue() ? "+" : "-");
            if ((sacrpos = (Boolean) accountQuery.get("SACRPOS")) != null)
                row.set("SACRPOS", sacrpos.booleanValue() ? "+" : "-");
            accountQuery.next();
            return row;
        }
        if (sumQuery.hasNext()) {
            // Then the list of balances that come to sum.
            Integer balsum = (Integer) sumQuery.get("BALASUM");
            // Example: while listing balance 3, a sum row with BALASUM 3 leaves the column empty,
            // while BALASUM 7 is shown. GRUPOSUM and EPISUM are shown in both cases.
            if (balsum.equals(balanceCode)) {
                // No need to display.
                balsum = null;
            }
            row.set("BALASUM", balsum);
            // SIGNO is "+" when POSITIVO is true and "-" otherwise.
            row.set("SIGNO", sumQuery.getBoolean("POSITIVO") ? "+" : "-");
            row.set("GRUPOSUM", sumQuery);
            row.set("EPISUM", sumQuery);
            sumQuery.next();
            return row;
        }
        if (epigrafeQuery.hasNext()) {
            // Last the list of epigraphs.
            row.set("GRUPO", epigrafeQuery);
            row.set("EPIGRAFE", epigrafeQuery);
            row.set("ENOMBRE", epigrafeQuery, "NOMBRE");
            String tipo = null;
            // Type A has no sub-rows. Type C loads the accounts and type F the summed balances for
            // this GRUPO and EPIGRAFE, and the next calls return those rows before the next
            // epigraph.
            switch (epigrafeQuery.getChar("TIPO")) {
            case 'A':
                tipo = "Acumulador";
                break;
            case 'C':
                tipo = "Cuenta";
                accountQuery.set(2, epigrafeQuery.get("GRUPO"));
                accountQuery.set(3, epigrafeQuery.get("EPIGRAFE"));
                accountQuery.run();
                break;
            case 'F':
                tipo = "Formula";
                sumQuery.set(2, epigrafeQuery.get("GRUPO"));
                sumQuery.set(3, epigrafeQuery.get("EPIGRAFE"));
                sumQuery.run();
                break;
            default:
                // Any other type aborts the fetch with an SQLException.
                throw new SQLException();
            }
            row.set("TIPO", tipo);
            // Each flag column shows "X" when the flag is set and stays empty otherwise.
            row.set("SOLOPOS", epigrafeQuery.getBoolean("SOLOPOS") ? "X" : null);
            row.set("SOLOACT", epigrafeQuery.getBoolean("SOLOACT") ? "X" : null);
            row.set("INVISIBLE", epigrafeQuery.getBoolean("INVISIBLE") ? "X" : null);
            epigrafeQuery.next();
            return row;
        }
        if (balanceQuery.hasNext()) {
            row.set("BALANCE", balanceQuery, "NOMBRE");
            row.set("GRUPO1", balanceQuery);
            row.set("GRUPO2", balanceQuery);
            balanceQuery.next();
            // Starts the list of epigraphs of this balance.
            epigrafeQuery.run();
            return row;
        }
        // Null once none of the four queries has a row left.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        // processArray also calls close, so each new balance starts with fresh queries.
        closeQuietly(balanceQuery);
        balanceQuery = null;
        closeQuietly(epigrafeQuery);
        epigrafeQuery = null;
        closeQuietly(accountQuery);
        accountQuery = null;
        closeQuietly(sumQuery);
        sumQuery = null;
    }
}
