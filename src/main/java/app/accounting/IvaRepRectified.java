/*
 * Creates the IVAREPR link table between a rectifying invoice and the invoice it rectifies. It
 * then folds each row's RECTIFD text into RECTIFM and finally drops RECTIFD. The drop has to come
 * last because the migration reads RECTIFD. No rows are inserted into IVAREPR here.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IvaRepRectified extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      createRectifiedTable(st);
      st.executeUpdate("ALTER TABLE IVAREP (DROP RECTIFD)");
    }
  }

  private void createRectifiedTable(Statement st) throws SQLException {
    // Deleting the rectifying invoice removes its links in cascade. UNIQUE on the R columns lets
    // an invoice be rectified by only one other invoice.
    st.executeUpdate(
         "CREATE TABLE IVAREPR ("
      +   "ANYO     INTEGER NOT NULL,"
      +   "SERIE    CHAR(2) NOT NULL,"
      +   "NUMERO   INTEGER NOT NULL,"
      +   "RANYO    INTEGER NOT NULL,"
      +   "RSERIE   CHAR(2) NOT NULL,"
      +   "RNUMERO  INTEGER NOT NULL,"
      +   "PRIMARY KEY (ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO),"
      +   "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE,"
      +   "FOREIGN KEY (RANYO,RSERIE,RNUMERO) REFERENCES IVAREP,"
      +   "UNIQUE (RANYO,RSERIE,RNUMERO))");
    st.executeUpdate("COMMENT ON IVAREPR IS 'Facturas rectificadas'");
    // migración
    try (PreparedStatement ps = prepareStatement(
         "UPDATE IVAREP SET RECTIFM=? WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
      ResultSet rs = st.executeQuery("SELECT ANYO,SERIE,NUMERO,RECTIFD,RECTIFM "+
                                     "FROM IVAREP WHERE RECTIFD<>NULL ORDER BY ANYO,SERIE,NUMERO");
      while (rs.next()) {
        String rectifm = rs.getString("RECTIFM");
        String rectifd = rs.getString("RECTIFD");
        // Builds the new RECTIFM text from the existing text and the rectified list. For example,
        // RECTIFM "abc" with RECTIFD "A/1" gives "abc\nFacturas rectificadas:\nA/1", and a null
        // RECTIFM gives just "Facturas rectificadas:\nA/1".
        StringBuilder sb = new StringBuilder();
        if (rectifm != null)
          sb.append(rectifm).append("\n");
        sb.append("Facturas rectificadas:\n");
        sb.append(rectifd);
        int k = 1;
        ps.setObject(k++, sb.toString());
        ps.setObject(k++, rs.getObject("ANYO"));
        ps.setObject(k++, rs.getObject("SERIE"));
        ps.setObject(k++,rs.getObject("NUMERO"));
        // The key comes from the same IVAREP row, so each update must match one row. Zero matches
        // throws AssertionError, which escapes execute unchecked.
        if (ps.executeUpdate()==0)
          throw new AssertionError();
      }
    }
  }
}
