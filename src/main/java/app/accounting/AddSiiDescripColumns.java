/*
 * Schema migration that adds a SIIDESCRIP long text column with a column comment to ACREEDORES,
 * PROVEEDORES and IVASREP. All three calls share one statement.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AddSiiDescripColumns extends DbTask {

    @Override
    public void execute() throws SQLException {
        Statement statement = createStatement();
        addSiiDescrip(statement, "ACREEDORES", 14);
        addSiiDescrip(statement, "PROVEEDORES", 14);
        addSiiDescrip(statement, "IVASREP", 12);
        statement.close();
    }

    /**
     * Both statements are built by concatenating the table name and number that the calls in
     * execute pass in.
     */
    private void addSiiDescrip(Statement statement, String table, int column) throws SQLException {
        statement.executeUpdate("ALTER TABLE " + table + " (ADD " + column + " SIIDESCRIP LONG CHAR)");
        statement.executeUpdate("COMMENT ON " + table + ".SIIDESCRIP IS 'SII: descipción operación'");
    }
}
