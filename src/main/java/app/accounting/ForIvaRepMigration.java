/*
 * Shrinks CONTACTOS.CODPAIS to two required characters, then adds two required flags and a
 * required REFERENCIA label to FORIVAREP. Both changes run on one statement, in that order.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

// Cambios en:
// * Campo CONTACTOS.CODPAIS a longitud 2.
// * Campos FORIVAREP.XIVAPOR, FORIVAREP.XREFERENCIA y FORIVAREP.REFERENCIA.
public class ForIvaRepMigration extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement stm = createStatement()) {
      alterContactos(stm);
      alterForIvaRep(stm);
    }
  }

  private void alterContactos(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE CONTACTOS ("
      + "ALTER CODPAIS CHAR(2) NOT NULL)"
    );
  }

  private void alterForIvaRep(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE FORIVAREP ("
      + "ADD 28 XIVAPOR     BIT NOT NULL,"
      + "ADD 29 XREFERENCIA BIT NOT NULL,"
      + "ADD 8  REFERENCIA  CHAR(30) NOT NULL)"
    );
    // Gives every existing FORIVAREP row both flags off and the label 'Referencia', so the new NOT
    // NULL columns hold values.
    stm.executeUpdate(""
      + "UPDATE FORIVAREP "
      + "SET XIVAPOR=FALSE,XREFERENCIA=FALSE,REFERENCIA='Referencia'"
    );
  }
}
