/*
 * Makes three schema changes over one shared Statement, in order. It adds a unique constraint on
 * COBROS, adds three rate columns plus the IVA369 and ALMESPANYA columns to IVASREP, and adds the
 * same three rate columns to IVASSOP. An SQLException in any step stops the later ones.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class CobrosIvaRates extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      addCobrosUnique(st);
      addIvasRepRates(st);
      addIvasSopRates(st);
    }
  }

  private void addCobrosUnique(Statement st) throws SQLException {
    st.executeUpdate("ALTER TABLE COBROS (ADD UNIQUE (SITUACION,GESTIPO,GESCODIGO,CLIENTE,FECHAVEN,CODIGO))");
  }

  private void addIvasRepRates(Statement st) throws SQLException {
    st.executeUpdate(
         "ALTER TABLE IVASREP ("
      +   "ADD 13 IVAPOR1 DECIMAL(2),"
      +   "ADD 14 IVAPOR2 DECIMAL(2),"
      +   "ADD 15 IVAPOR3 DECIMAL(2),"
      +   "ADD 16 IVA369 CHAR,"
      +   "ADD 17 ALMESPANYA BIT NOT NULL)");
    st.executeUpdate("COMMENT ON IVASREP.IVA369 IS 'Régimen modelo 369: U:unión, X:exterior, I:importación'");
    st.executeUpdate("COMMENT ON IVASREP.ALMESPANYA IS 'Almacén en España (IVA369 régimen unión)'");
    // ALMESPANYA is declared NOT NULL, so every existing row is given TRUE right after the column
    // is added.
    st.executeUpdate("UPDATE IVASREP SET ALMESPANYA=TRUE");
  }

  private void addIvasSopRates(Statement st) throws SQLException {
    st.executeUpdate(
         "ALTER TABLE IVASSOP ("
      +   "ADD 13 IVAPOR1 DECIMAL(2),"
      +   "ADD 14 IVAPOR2 DECIMAL(2),"
      +   "ADD 15 IVAPOR3 DECIMAL(2))");
  }
}
