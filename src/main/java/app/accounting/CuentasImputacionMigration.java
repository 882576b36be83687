/*
 * Applies two schema changes in order on one statement. CUENTAS gains an IMPUTACION column, tied
 * by foreign key to IMPUTACIONES and unique together with CODIGO. Then the APUNTES index on
 * (IMPUTACION,FECHA) is replaced by one led by CUENTA.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

// Vincula las cuentas con su imputación y cambia el índice de apuntes.
public class CuentasImputacionMigration extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement stm = createStatement()) {
      alterCuentas(stm);
      alterApuntes(stm);
    }
  }

  private void alterCuentas(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE CUENTAS ("
      + "ADD 2 IMPUTACION CHAR(4),"
      + "ADD FOREIGN KEY (IMPUTACION) REFERENCES IMPUTACIONES,"
      + "ADD UNIQUE (IMPUTACION,CODIGO))"
    );
  }

  private void alterApuntes(Statement stm) throws SQLException {
    // The old index is dropped and the new one added inside a single ALTER TABLE.
    stm.executeUpdate(""
      + "ALTER TABLE APUNTES ("
      + "DROP INDEX (IMPUTACION,FECHA),"
      + "ADD  INDEX (CUENTA,IMPUTACION,FECHA))"
    );
  }
}
