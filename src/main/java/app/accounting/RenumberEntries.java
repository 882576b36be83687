/*
 * Renumbers the entries in ASIENTOS so that their codes run 1, 2, 3 and so on in date-then-code
 * order, moving forward across repeated fetchRow calls. processArray must run first: it rejects
 * any argument, prepares the statements and resets nextCode and lastDate, which fetchRow then
 * advances. Each fetchRow call keeps working for about a second, locking the table again for every
 * entry. It returns a row with the next code to assign and the last date reached, or null once no
 * entry is left.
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
import lib.util.XDate;

/**
 * Renumbers the asientos table, resequencing entry numbers by date order.
 * Reports its progress as a row with the next code and the last date
 * processed.
 */
public class RenumberEntries extends RowTypedSession {

    private PreparedStatement lockStatement;
    private PreparedStatement selectDateStatement;
    private PreparedStatement updateCodeStatement;
    private PreparedStatement selectNextStatement;
    private PreparedStatement selectPrevStatement;
    /**
     * Created on the first code clash and kept until close; it supplies free codes for entries
     * that must be moved aside.
     */
    private NumberSequence sequence;

    // Session state
    private Integer nextCode;
    private XDate lastDate;

    // Row
    private final SQLRow row = newRowOf(rowType);

    @Override
    public void processArray(XArray args) throws SQLException {
        // Null or an empty array is accepted; any argument at all is rejected.
        if (args != null && !args.isEmpty()) {
            throw new SQLException();
        }

        // Prepare the statements
        close();
        // The lock is taken again for every entry in fetchRow, because beginTransaction is called
        // after each one.
        lockStatement = prepare("LOCK TABLE ASIENTOS IN EXCLUSIVE MODE");
        selectDateStatement = prepare("SELECT FECHA FROM ASIENTOS WHERE "
                + "CODIGO=?");
        updateCodeStatement = prepare("UPDATE CASCADE ASIENTOS SET "
                + "CODIGO=? WHERE CODIGO=?");
        selectNextStatement = prepare("SELECT CODIGO,FECHA FROM ASIENTOS "
                + "ORDER BY FECHA,CODIGO INDEX FECHA>?,CODIGO>?");
        // Only the first row of each scan is read, so the fetch size is set to one.
        selectNextStatement.setFetchSize(1);
        selectPrevStatement = prepare("SELECT CODIGO FROM ASIENTOS ORDER BY "
                + "FECHA,CODIGO INDEX FECHA=?,CODIGO<?");

        // Initialize state
        nextCode = 1;
        // On the first fetch, the null date and code 1 are bound as the scan's lower bounds.
        lastDate = null;
    }

    @Override
    public SQLRow fetchRow() throws SQLException {
        // The batch stops after the first entry that finishes more than one second after this
        // point, so each returned row reports progress rather than completion.
        long time = System.currentTimeMillis();
        do {
            // Lock the table exclusively
            lockStatement.executeUpdate();

            // Scan the table in date/code order
            selectNextStatement.setObject(1, lastDate);
            selectNextStatement.setObject(2, nextCode);
            ResultSet rset = selectNextStatement.executeQuery();
            if (!rset.next()) {
                // Reaching the end returns null even when entries were renumbered earlier in the
                // same call, so the last progress row can lag behind the real state.
                return null;
            }

            // Fetch the row
            int code = rset.getInt("CODIGO");
            lastDate = (XDate) rset.getDate("FECHA");

            // Renumber if necessary
            if (code != nextCode) {
                // Move the entries that already use the wanted code out of the way
                selectDateStatement.setObject(1, nextCode);
                rset = selectDateStatement.executeQuery();
                if (rset.next()) {
                    // The wanted code is already held by another entry, so a fresh number comes
                    // from the sequence. Entries on that entry's date with codes below num minus
                    // one are then moved to num, num+1 and so on. For example, with num 50, such
                    // entries with codes under 49 become 50, 51 and onward.
                    int num = nextEntryNumber();
                    selectPrevStatement.setObject(1, rset.getObject("FECHA"));
                    selectPrevStatement.setObject(2, num - 1);
                    rset = selectPrevStatement.executeQuery();
                    while (rset.next()) {
                        updateCodeStatement.setObject(1, num++);
                        updateCodeStatement.setObject(2, rset.getObject("CODIGO"));
                        if (updateCodeStatement.executeUpdate() == 0) {
                            throw new SQLException();
                        }
                    }
                }

                // Moves the current entry onto nextCode; zero updated rows means the entry was not
                // found and the call fails.
                updateCodeStatement.setObject(1, nextCode);
                updateCodeStatement.setObject(2, code);
                if (updateCodeStatement.executeUpdate() == 0) {
                    throw new SQLException();
                }
            }

            // Begin a new transaction
            beginTransaction();
            // Incremented only after the current entry holds nextCode, so the next scan is bound
            // to start past it.
            nextCode++;
        } while (System.currentTimeMillis() - time <= 1000);

        // Pass the new code upward
        row.set(CODIGO_col, nextCode);
        row.set(FECHA_col, lastDate);
        return row;
    }

    private int nextEntryNumber() throws SQLException {
        if (sequence == null) {
            sequence = new NumberSequence();
            sequence.attach(this);
        }

        return sequence.nextValue(false, "ASIENTOS", "CODIGO");
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(lockStatement);
        lockStatement = null;
        closeQuietly(selectDateStatement);
        selectDateStatement = null;
        closeQuietly(updateCodeStatement);
        updateCodeStatement = null;
        closeQuietly(selectNextStatement);
        selectNextStatement = null;
        closeQuietly(selectPrevStatement);
        selectPrevStatement = null;
        closeQuietly(sequence);
    }

    // Row columns
    private static final int CODIGO_col = 1;

    private static final int FECHA_col = 2;
    // Row type
    private static final SQLRowType rowType = new SQLRowType();

    static {
        // The column order must match CODIGO_col = 1 and FECHA_col = 2, which fetchRow uses to
        // fill the row.
        rowType.add("CODIGO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
    }
}
