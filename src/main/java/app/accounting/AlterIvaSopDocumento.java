/*
 * Schema migration that widens DOCUMENTO in IVASOP to 20 characters and adds the documented
 * AVIDUPS flag to PARIVA.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AlterIvaSopDocumento extends DbTask {

    @Override
    public void execute() throws SQLException {
        Statement statement = createStatement();
        statement.executeUpdate("ALTER TABLE IVASOP (ALTER DOCUMENTO CHAR(20))");

        statement.executeUpdate("ALTER TABLE PARIVA (ADD 31 AVIDUPS BIT NOT NULL)");
        statement.executeUpdate("COMMENT ON PARIVA.AVIDUPS IS "
                + "'Aviso IVA sop. duplicado. "
                + "TRUE:sujeto,total,fecha,documento. "
                + "FALSE:sujeto,total'");
        // Existing rows start at TRUE, which by the column comment selects the four-field
        // duplicate check of subject, total, date and document.
        statement.executeUpdate("UPDATE PARIVA SET AVIDUPS=TRUE");
        statement.close();
    }
}
