/*
 * Prints a journal: one row of opening totals, then, for each entry before toDate, a header row
 * with its date, number and totals followed by one row per line, debit lines first. processArray
 * prepares the entry and line statements, sums the debit and credit of entries before fromDate,
 * and leaves the entry cursor on the first entry to print. fetchRow keeps its state in three
 * fields: a non-null runningDebit means the totals row is pending, a null lineRows means the
 * current entry's header comes next, and a null entryId means the report has ended. Every call
 * returns the same row object.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class JournalEntryReport extends RowTypedSession {

    /** Date filter.  May be <code>null</code>. */
    private XDate fromDate;
    /**
     * Upper date bound, passed to the entry query index as FECHA<?. May be null.
     */
    private XDate toDate;

    /** Diary filter.  May be <code>null</code>. */
    private Integer diaryCode;

    /**
     * Adds OBSERV to the line query and to the line rows.
     */
    private boolean withNotes;
    /**
     * Joins TDIARIOS and fills DIARIO on header rows.
     */
    private boolean withDiaryName;

    /** Opening totals. */
    private BigDecimal runningDebit;
    /**
     * fetchRow sets both totals to null once the totals row has been returned, which marks that
     * row as done.
     */
    private BigDecimal runningCredit;

    /** The current journal entry. */
    private Integer entryId;
    private Integer docNumber;
    private XDate entryDate;
    private BigDecimal debit;
    private BigDecimal credit;
    private String diaryName;

    private PreparedStatement entryStmt;
    private PreparedStatement lineStmt;
    private ResultSet entryRows;
    private ResultSet lineRows;

    /** The row loaded by <code>fetchRow</code>. */
    private final SQLRow row = newRowOf(rowType);

    /** The associated type of the values set in <code>row</code>. */
    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add("FECHA", Types.DATE);
        rowType.add("ASIENTO", Types.INTEGER);
        rowType.add("DOCNUMERO", Types.INTEGER);
        rowType.add("DIARIO", Types.CHAR);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("CUENTA", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("OBSERV", Types.CHAR);
        rowType.add("CONCEP", Types.CHAR);
        rowType.add("DOCUM", Types.CHAR);
        rowType.add("DEBE", Types.DECIMAL);
        rowType.add("HABER", Types.DECIMAL);
    }

    /** {@inheritDoc} */
    @Override
    public void processArray(XArray array) throws SQLException {
        Iterator<?> iter = array.iterator();
        fromDate = XDate.get(iter.next());
        toDate = XDate.get(iter.next());
        diaryCode = (Integer) iter.next();
        // Both flags are unboxed, so these values must not be null.
        withNotes = ((Boolean) iter.next()).booleanValue();
        withDiaryName = ((Boolean) iter.next()).booleanValue();
        assert !iter.hasNext();
        close();
        prepareStatements();
        computeOpeningTotals();
    }

    /** Creates the queries. */
    private void prepareStatements() throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT CODIGO,FECHA,DOCNUMERO,DEBE,HABER");
        if (withDiaryName)
            query.append(",D.NOMBRE");
        query.append(" FROM ASIENTOS");
        if (withDiaryName)
            query.append(",TDIARIOS D WHERE DIARIO=D.CODIGO");
        // The diary join already opens the WHERE clause, so the diary filter then starts with AND.
        if (diaryCode != null) {
            if (withDiaryName)
                query.append(" AND DIARIO=?");
            else
                query.append(" WHERE DIARIO=?");
        }
        query.append(" ORDER BY FECHA,CODIGO");
        if (toDate != null)
            query.append(" INDEX FECHA<?");
        entryStmt = prepare(query.toString());
        // Placeholders are bound in text order: the diary code first, then toDate.
        int pos = 1;
        if (diaryCode != null)
            entryStmt.setObject(pos++, diaryCode);
        if (toDate != null)
            entryStmt.setObject(pos++, toDate);
        query.setLength(0);
        query.append("SELECT LINEA,CUENTA,CU.NOMBRE,");
        query.append("CO.NOMBRE,DOCUM,ESDEBE,VALOR");
        if (withNotes)
            query.append(",OBSERV");
        query.append(" FROM APUNTES,CUENTAS CU,CONCONT CO ");
        query.append("WHERE CUENTA=CU.CODIGO AND CONCEP=CO.CODIGO ");
        // ESDEBE DESC puts an entry's debit lines before its credit lines.
        query.append("ORDER BY ASIENTO,ESDEBE DESC,CUENTA INDEX ASIENTO=?");
        lineStmt = prepare(query.toString());
    }

    /** Opening totals (from entries before <code>fromDate</code>). */
    private void computeOpeningTotals() throws SQLException {
        runningDebit = runningCredit = DecimalConstants.ZERO;
        entryId = null;
        lineRows = null;
        // Entries come in date order, so the ones before fromDate are read first. The loop stops
        // at the first entry on or after fromDate, which stays loaded as the current entry.
        entryRows = entryStmt.executeQuery();
        while (entryRows.next()) {
            readEntry();
            // With no fromDate, the first entry becomes current and the totals stay zero.
            if (fromDate == null || entryDate.compareTo(fromDate) >= 0)
                return;
            runningDebit = runningDebit.add(debit);
            runningCredit = runningCredit.add(credit);
        }
        // Reached when no entry is on or after fromDate. fetchRow then returns null at once, and
        // the totals row is not returned.
        entryId = null;
    }

    /** Loads variables from <code>$asientos</code>. */
    private void readEntry() throws SQLException {
        entryId = (Integer) entryRows.getObject("CODIGO");
        docNumber = (Integer) entryRows.getObject("DOCNUMERO");
        entryDate = (XDate) entryRows.getDate("FECHA");
        debit = entryRows.getBigDecimal("DEBE");
        credit = entryRows.getBigDecimal("HABER");
        // D.NOMBRE exists in the query only when the diary join was added.
        if (withDiaryName)
            diaryName = entryRows.getString("D.NOMBRE");
    }

    /** {@inheritDoc} */
    @Override
    public SQLRow fetchRow() throws SQLException {
        if (entryId == null)
            return null;
        // Cleared once per call. The loop goes round again only before any column has been set.
        row.setNulls();
        while (true) {
            if (runningDebit != null) {
                // Opening totals.
                row.set("DEBE", runningDebit);
                row.set("HABER", runningCredit);
                // The totals row is returned even when both totals are zero.
                runningCredit = runningDebit = null;
            } else if (lineRows == null) {
                // Entry header; starts its lines.
                lineStmt.setObject(1, entryId);
                lineRows = lineStmt.executeQuery();
                row.set("FECHA", entryDate);
                row.set("ASIENTO", entryId);
                row.set("DOCNUMERO", docNumber);
                if (withDiaryName)
                    row.set("DIARIO", diaryName);
                row.set("DEBE", debit);
                row.set("HABER", credit);
            } else {
                // Next entry line.
                if (!lineRows.next()) {
                    lineRows = null;
                    // When an entry's lines run out, the next entry is loaded and the loop goes
                    // round to return its header in the same call.
                    if (entryRows.next()) {
                        readEntry();
                        continue;
                    } else {
                        // The end.
                        entryId = null;
                        // With entryId null, every later call returns null at once.
                        return null;
                    }
                }
                row.set("LINEA", lineRows);
                row.set("CUENTA", lineRows);
                row.set("NOMBRE", lineRows, "CU.NOMBRE");
                row.set("CONCEP", lineRows, "CO.NOMBRE");
                row.set("DOCUM", lineRows);
                if (withNotes)
                    row.set("OBSERV", lineRows);
                BigDecimal valor = lineRows.getBigDecimal("VALOR");
                if (lineRows.getBoolean("ESDEBE")) {
                    row.set("DEBE", valor);
                } else {
                    // Credit lines show the account name prefixed by " a ", so Caja becomes " a
                    // Caja", and the amount goes in HABER.
                    row.set("NOMBRE", " a " + row.get("NOMBRE"));
                    row.set("HABER", valor);
                }
            }
            return row;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        // processArray calls close first, so every run starts from new statements.
        closeQuietly(entryStmt);
        entryStmt = null;
        entryRows = null;
        closeQuietly(lineStmt);
        lineStmt = null;
        lineRows = null;
    }
}
