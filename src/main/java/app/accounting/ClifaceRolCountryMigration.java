package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

// Cambia la longitud del código de país de CLIFACEROL y lo enlaza con PAISES.
public class ClifaceRolCountryMigration extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement stm = createStatement()) {
      // The column shrinks from 3 to 2 characters to match the two-letter PAISES key that the new
      // foreign key needs; longer existing values must fit first.
      stm.executeUpdate(""
        + "ALTER TABLE CLIFACEROL ("
        + "ALTER CODPAIS CHAR(2) NOT NULL,"
        + "ADD FOREIGN KEY (CODPAIS) REFERENCES PAISES)"
      );
    }
  }
}
