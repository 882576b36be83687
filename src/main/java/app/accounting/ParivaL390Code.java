/*
 * Replaces PARIVA's integer L390CLAVE with a three-character L390CODIGO, keeps the value from row
 * CODIGO=1, and comments IVASREP.ISP.
 */
package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ParivaL390Code extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      // The value is read before the DROP, which would otherwise lose it. A missing CODIGO=1 row
      // makes getObject throw.
      ResultSet rs = st.executeQuery("SELECT L390CLAVE FROM PARIVA WHERE CODIGO=1");
      rs.next();
      Integer l390clave = (Integer)rs.getObject("L390CLAVE");
      st.executeUpdate("ALTER TABLE PARIVA (DROP L390CLAVE,ADD 41 L390CODIGO CHAR(3))");
      // The saved integer is written as text into every PARIVA row, so 12 becomes '12'. A null
      // leaves L390CODIGO null.
      if (l390clave!=null)
        st.executeUpdate("UPDATE PARIVA SET L390CODIGO='"+l390clave+"'");
      st.executeUpdate("COMMENT ON IVASREP.ISP IS 'Inversión del sujeto pasivo'");
    }
  }
}
