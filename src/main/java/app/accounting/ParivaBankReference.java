package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/*
 Referencia en lugar de IBAN y BIC de Pariva a la tabla BANCOS
*/
public class ParivaBankReference extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      // Drops IBAN and BIC, and the new BANCO column reuses position 56 with a foreign key into
      // BANCOS.
      st.executeUpdate(
           "ALTER TABLE PARIVA ("
        +   "DROP IBAN,"
        +   "DROP BIC,"
        +   "ADD 56 BANCO INTEGER,"
        +   "ADD FOREIGN KEY (BANCO) REFERENCES BANCOS)");
    }
  }
}
