/*
 * Schema migration that adds the AGYP flag to IVASSOP, documents it and sets it FALSE on every
 * existing row. The try block closes the statement even when a step fails.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AddIvaSopAgyp extends DbTask {

    @Override
    public void execute() throws SQLException {
        try (Statement statement = createStatement()) {
            statement.executeUpdate("ALTER TABLE IVASSOP (ADD 11 AGYP BIT NOT NULL)");
            statement.executeUpdate("COMMENT ON IVASSOP.AGYP IS 'Régimen especial A.G. y P.'");
            statement.executeUpdate("UPDATE IVASSOP SET AGYP=FALSE");
        }
    }
}
