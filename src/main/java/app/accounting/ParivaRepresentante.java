/*
 * Adds legal-representative and L390 fields to PARIVA, copies CONTACTO and TELEFONO into
 * REPRESENTANTE and REPTELEFONO, and then drops those two old columns.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/*
 Pariva sin contacto y sin teléfono.
*/
public class ParivaRepresentante extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      addRepresentante(st);
    }
  }

  private void addRepresentante(Statement st) throws SQLException {
    st.executeUpdate(
         "ALTER TABLE PARIVA ("
      +   "ADD 35 REPRESENTANTE CHAR(40),"
      +   "ADD 36 REPTELEFONO   INTEGER,"
      +   "ADD 37 REPNIF        CHAR(9),"
      +   "ADD 38 REPFECHAPODER DATE,"
      +   "ADD 39 REPNOTARIA    CHAR(12),"
      +   "ADD 40 L390ACTIVIDAD CHAR(40),"
      +   "ADD 41 L390CLAVE     INTEGER,"
      +   "ADD 42 L390EPIGRAFE  CHAR(4))");
    st.executeUpdate("COMMENT ON PARIVA.REPRESENTANTE IS 'Representante legal de la empresa'");
    // The copy has to run before the DROP that follows, or the contact and phone values would be
    // lost.
    st.executeUpdate("UPDATE PARIVA SET REPRESENTANTE=CONTACTO,REPTELEFONO=TELEFONO");
    st.executeUpdate("ALTER TABLE PARIVA (DROP CONTACTO,DROP TELEFONO)");
  }
}
