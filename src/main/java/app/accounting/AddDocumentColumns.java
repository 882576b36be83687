/*
 * Schema migration that adds document year and number columns, plus an index over both, to
 * ASIENTOS. It then adds a documented DOCASIENTOS flag to PARCONT.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AddDocumentColumns extends DbTask {

    @Override
    public void execute() throws SQLException {
        Statement statement = createStatement();
        statement.executeUpdate("ALTER TABLE ASIENTOS "
                + "(ADD 3 DOCANYO   INTEGER,"
                + "ADD 4 DOCNUMERO INTEGER,"
                + "ADD INDEX (DOCANYO,DOCNUMERO))");
        statement.executeUpdate("ALTER TABLE PARCONT (ADD 21 DOCASIENTOS BIT NOT NULL)");
        statement.executeUpdate("COMMENT ON PARCONT.DOCASIENTOS IS 'Calcular documento en asientos manuales'");
        // Every existing PARCONT row gets an explicit FALSE, so the new flag starts off
        // everywhere.
        statement.executeUpdate("UPDATE PARCONT SET DOCASIENTOS=FALSE");
        statement.close();
    }
}
