/*
 * Adds a NOT NULL registration time, HORAREG, to IVAREP. It also creates IVANUL, which holds the
 * annulment date and time of an IVAREP invoice, with at most one row per invoice key; that row is
 * deleted in cascade with the invoice.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaRepTimeRecord extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      addHoraRegistro(st);
      createIvaNulTable(st);
    }
  }

  private void addHoraRegistro(Statement st) throws SQLException {
    st.executeUpdate(
           "ALTER TABLE IVAREP (ADD 6 HORAREG TIME NOT NULL)");
    st.executeUpdate("COMMENT ON IVAREP.HORAREG IS 'Hora registro'");
    // Existing rows have no recorded time, so they all get '00:00' to satisfy NOT NULL.
    st.executeUpdate("UPDATE IVAREP SET HORAREG='00:00'");
  }

  private void createIvaNulTable(Statement st) throws SQLException {
    st.executeUpdate(
         "CREATE TABLE IVANUL ("
      +   "ANYO   INTEGER NOT NULL,"
      +   "SERIE  CHAR(2) NOT NULL,"
      +   "NUMERO INTEGER NOT NULL,"
      +   "FECHA  DATE    NOT NULL,"
      +   "HORA   TIME    NOT NULL,"
      +   "PRIMARY KEY (ANYO,SERIE,NUMERO),"
      +   "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE)");
    st.executeUpdate("COMMENT ON IVANUL IS 'Registros anulados de IVA repercutido'");
  }
}
