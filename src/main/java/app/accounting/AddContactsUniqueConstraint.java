/*
 * Schema migration step that adds a unique constraint over TIPO, EMAIL and CODIGO to the CONTACTOS
 * table with one statement.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AddContactsUniqueConstraint extends DbTask {

    @Override
    public void execute() throws SQLException {
        Statement statement = createStatement();
        statement.executeUpdate("ALTER TABLE CONTACTOS (ADD UNIQUE (TIPO,EMAIL,CODIGO))");
        statement.close();
    }
}
