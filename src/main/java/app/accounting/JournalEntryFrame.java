/*
 * Opens a frame that holds a journal header form, a ledger lines form and a wrapper tab, and
 * offers static helpers for entries. createEntriesTable builds a query dialog over ASIENTOS,
 * loadDocument fetches the source document linked to an entry through ASIENTOS_DOCUMENTO, and
 * saveDocument turns such a row back into a key and opens the named form with it.
 */
package app.accounting;
import java.sql.SQLException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.XArray;

public class JournalEntryFrame extends FormFrame {

    CompanySettings     parentWindow;
    JournalForm headerPanel;
    LedgerEntryForm     linesPanel;
    WrapperTab   lineTable;

    /**
     * The lines form and wrapper tab are created before headerPanel.buildLayout runs.
     */
    public JournalEntryFrame(ApplicationWindow app, CompanySettings parent) {
        super(app);
        this.parentWindow = parent;
        headerPanel = new JournalForm(this);
        linesPanel = new LedgerEntryForm(this);
        lineTable = new WrapperTab(this, headerPanel);
        headerPanel.buildLayout();
        setResizable(true);
    }

    public static QueryDialog createEntriesTable(ApplicationWindow app) {
        QueryDialog c = new QueryDialog(app, "Asientos", "ASIENTOS", "CODIGO", 0, true);
        c.addColumn("CODIGO", "Código", 6, "CODIGO");
        c.addRelatedColumn("FECHA", "Fecha", "FECHA,CODIGO");
        c.addField("DIARIO", "", 2);
        c.addInputField("DIARIO", "CODIGO", "TDIARIOS");
        c.addLookupField("TDIARIOS.NOMBRE", "Diario", 30);
        return c;
    }

    /**
     * Returns a row with DOCUMENTO, CLAVE and DATOS columns; it stays unfilled when the procedure
     * returns no row.
     */
    public static DataRow loadDocument(ApplicationWindow app, Integer code) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        DataRow  values = new DataRow("DOCUMENTO", "CLAVE", "DATOS");

        app.logTo(()->{
                try (PreparedStatement st = app.getConnection().prepareStatement("CALL ASIENTOS_DOCUMENTO (?)")) {
                    st.setObject(1, code);
                    ResultSet rs = st.executeQuery();
                    if (rs.next()) {
                        values.loadFromResultSet(rs);
                    }
                }
            });

        return values;
    }

    /**
     * CLAVE is split into key column names and DATOS supplies values in the same order, set
     * 1-based: with two names, DATOS[0] goes to column 1 and DATOS[1] to column 2.
     */
    public static void saveDocument(ApplicationWindow app, DataRow values) {
        String  className = values.getStringByName("DOCUMENTO");
        String  primaryKey = values.getStringByName("CLAVE");
        DataRow  key = new DataRow(lib.util.TextUtil.split(primaryKey));
        XArray  data = (XArray) values.getObject("DATOS");
        int  index=0, n=data.size();
        assert n == key.columnCount();
        while (index < n) {
            key.setValue(index + 1, data.get(index));
            index++;
        }
        app.openFormLater(className, key);
    }
}
