/*
 * Adds the PORRET column (DECIMAL(2), nullable, so existing rows need no value) to CLIENTES and
 * comments it as the retention percentage.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/*
 Porcentaje de retención de los clientes.
*/
public class ClientesRetention extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      st.executeUpdate("ALTER TABLE CLIENTES (ADD 4 PORRET DECIMAL(2))");
      st.executeUpdate("COMMENT ON CLIENTES.PORRET IS 'Porcentaje de retención fiscal'");
    }
  }
}
