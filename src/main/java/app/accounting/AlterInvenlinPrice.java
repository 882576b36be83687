/*
 * Schema migration that redefines PRECIO in INVENLIN as a NOT NULL decimal, with
 * try-with-resources closing the statement.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AlterInvenlinPrice extends DbTask {

    @Override
    public void execute() throws SQLException {
        try (Statement statement = createStatement()) {
            statement.executeUpdate("ALTER TABLE INVENLIN (ALTER PRECIO DECIMAL NOT NULL)");
        }
    }
}
