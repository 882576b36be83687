/*
 * Schema migration that adds two long text columns, XMLENV and XMLRES, to SIIENVIOS in a single
 * ALTER statement.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AddSiiEnvioXml extends DbTask {

    @Override
    public void execute() throws SQLException {
        try (Statement statement = createStatement()) {
            statement.executeUpdate("ALTER TABLE SIIENVIOS (ADD 7 XMLENV LONG CHAR,ADD 8 XMLRES LONG CHAR)");
        }
    }
}
