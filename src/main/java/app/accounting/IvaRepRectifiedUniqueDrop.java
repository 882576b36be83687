/*
 * Drops IVAREPR's unique constraint on the rectified invoice's key, so that one invoice can be
 * rectified by several invoices.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaRepRectifiedUniqueDrop extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      st.executeUpdate(
           "ALTER TABLE IVAREPR (DROP UNIQUE (RANYO,RSERIE,RNUMERO))");
    }
  }
}
