package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Cambia la longitud del código de país de CLIFACEROL y lo enlaza con PAISES.
public class ClifaceRolCountryMigration extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (
      Statement stm = createStatement();
      PreparedStatement country = prepareStatement("SELECT CODIGO FROM PAISES WHERE ALFA3=?");
      PreparedStatement pstm = prepareStatement(
        "UPDATE CLIFACEROL SET CODPAIS=? WHERE CLIENTE=? AND ROL=?"
      )
    ) {
      // The column shrinks from 3 to 2 characters to match the two-letter PAISES key that the new
      // foreign key needs, so each three-letter code is first turned into its PAISES key.
      ResultSet rset = stm.executeQuery("SELECT CLIENTE,ROL,CODPAIS FROM CLIFACEROL");
      while (rset.next()) {
        country.setObject(1,rset.getObject("CODPAIS"));
        ResultSet code = country.executeQuery();
        if (code.next()) {
          pstm.setObject(1,code.getObject("CODIGO"));
          pstm.setObject(2,rset.getObject("CLIENTE"));
          pstm.setObject(3,rset.getObject("ROL"));
          pstm.executeUpdate();
        }
      }
      stm.executeUpdate(""
        + "ALTER TABLE CLIFACEROL ("
        + "ALTER CODPAIS CHAR(2) NOT NULL,"
        + "ADD FOREIGN KEY (CODPAIS) REFERENCES PAISES)"
      );
    }
  }
}
