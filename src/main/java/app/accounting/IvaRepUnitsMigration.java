/*
 * Replaces the single IMPORTE amount in IVAREPLIN with units and price. It then adds matching show
 * flags and label columns to FORIVAREP, all on one statement.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

// Sustituye el importe por unidades y precio en IVAREPLIN
// y añade los campos correspondientes a FORIVAREP.
public class IvaRepUnitsMigration extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement stm = createStatement()) {
      alterIvaRepUnits(stm);
      alterForIvaRepUnits(stm);
    }
  }

  private void alterIvaRepUnits(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE IVAREPLIN ("
      + "ADD 5 UNIDADES DECIMAL,"
      + "ADD 6 PRECIO   DECIMAL)"
    );
    // Each existing line keeps its total as 1 × IMPORTE; for example, an amount of 120 becomes
    // UNIDADES=1 and PRECIO=120. This must run before IMPORTE is dropped below.
    stm.executeUpdate(""
      + "UPDATE IVAREPLIN "
      + "SET UNIDADES=1,PRECIO=IMPORTE"
    );
    stm.executeUpdate(""
      + "ALTER TABLE IVAREPLIN (DROP IMPORTE)"
    );
  }

  private void alterForIvaRepUnits(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE FORIVAREP ("
      + "ADD 29 XUNIDADES BIT NOT NULL,"
      + "ADD 30 XPRECIO   BIT NOT NULL,"
      + "ADD 10 UNIDADES  CHAR(30) NOT NULL,"
      + "ADD 11 PRECIO    CHAR(30) NOT NULL)"
    );
    // Existing rows start with both flags off and the default labels 'Unidades' and 'Precio'.
    stm.executeUpdate(""
      + "UPDATE FORIVAREP SET "
      + "XUNIDADES=FALSE,XPRECIO=FALSE,"
      + "UNIDADES='Unidades',PRECIO='Precio'"
    );
  }
}
