/*
 * Adds a TRDUDAT column to IVASOP as a non-null bit and resets every row to false, then adds one
 * to PARIVA as a non-null account reference into CUENTAS. The PARIVA column is filled with the
 * code returned by nextAccountCode.
 */
package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TaxAccountSchemaUpdate extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement stmt = createStatement()) {
      stmt.executeUpdate("ALTER TABLE IVASOP (ADD 53 TRDUDAT BIT NOT NULL)");
      stmt.executeUpdate("COMMENT ON IVASOP.TRDUDAT IS 'Pago DUA directo a la Agencia Tributaria'");
      stmt.executeUpdate("UPDATE IVASOP SET TRDUDAT=FALSE");
      stmt.executeUpdate("ALTER TABLE PARIVA (ADD 9 TRDUDAT CHAR(10) NOT NULL,ADD FOREIGN KEY (TRDUDAT) REFERENCES CUENTAS)");
      stmt.executeUpdate("COMMENT ON PARIVA.TRDUDAT IS 'Pago DUA directo a la Agencia Tributaria'");
      stmt.executeUpdate("UPDATE PARIVA SET TRDUDAT='" + nextAccountCode("475") + "'");
    }
  }

  private String nextAccountCode(String code) throws SQLException {
    try (Statement stmt = createStatement()) {
      stmt.setFetchSize(1);
      // NIVMOV from the PARCONT row with CODIGO=1 gives the account level to search.
      ResultSet rs = stmt.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
      rs.next();
      int level = rs.getInt(1);
      // Returns the first CUENTAS code at that level ordered after the prefix, so "475" yields the
      // lowest code above "475".
      rs = stmt.executeQuery("SELECT CODIGO FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level + ",CODIGO>'" + code + "'");
      rs.next();
      return rs.getString(1);
    }
  }
}
