/*
 * Adds the bit column SIIPROD to PARIVA, describes TRUE as the production environment and FALSE as
 * testing, then sets every existing row to FALSE.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AddProductionFlagStep extends DbTask
{ @Override public void execute() throws SQLException
  { Statement st=createStatement();
    st.executeUpdate("ALTER TABLE PARIVA (ADD 37 SIIPROD BIT NOT NULL)");
    st.executeUpdate("COMMENT ON PARIVA.SIIPROD IS 'TRUE: entorno producción, FALSE: pruebas'");
    st.executeUpdate("UPDATE PARIVA SET SIIPROD=FALSE");
    st.close();
  }
}
