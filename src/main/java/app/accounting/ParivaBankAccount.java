/*
 * Adds nullable IBAN (34 characters) and BIC (11 characters) columns to PARIVA, as numbers 56 and
 * 57.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class ParivaBankAccount extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      st.executeUpdate(
           "ALTER TABLE PARIVA ("
        +   "ADD 56 IBAN CHAR(34),"
        +   "ADD 57 BIC  CHAR(11))");
    }
  }
}
