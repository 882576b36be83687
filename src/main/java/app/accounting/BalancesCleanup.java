/*
 * Runs two steps in order. The first reads the year from the database URL and, when it is after
 * 2007, builds balances through CreateBalancesStep. If that fails, it removes balances 6 to 8
 * instead. The second creates the bank reconciliation header table and its line table. Both steps
 * use the connection that DbTask provides.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/*
 Crea los balances para ejercicios posteriores a 2007; si falla, elimina
 los balances del 6 al 8. Crea las tablas BANCONCIL y BANCONCILIN para la
 conciliación.
*/
public class BalancesCleanup extends DbTask {

  @Override
  public void execute() throws SQLException {
    cleanupBalances();
    createBancoConciliation();
  }

  private void cleanupBalances() throws SQLException {
    // Any Exception is caught here, including parse errors, not only a failed build. A URL without
    // '_' makes substring(0, -1) throw, and a non-numeric segment makes Integer.valueOf throw;
    // both lead to the deletion below. Example: ".../conta_2010_x" gives the prefix
    // ".../conta_2010" and the year 2010. A year of 2007 or earlier neither creates nor deletes
    // anything.
    try {
      // El ejercicio se toma del URL de la base de datos: es el segmento
      // entre los dos últimos '_'
      String url = getConnection().getMetaData().getURL();
      String prefix = url.substring(0, url.lastIndexOf('_'));
      if (Integer.valueOf(prefix.substring(prefix.lastIndexOf('_') + 1)) > 2007)
        CreateBalancesStep.createBalances(this);
    }
    catch (Exception ex) {
      // Si no se pueden crear, se eliminan
      System.out.println("No se pueden crear los balances del 6 al 8.");
      // An SQLException from any of these deletes is not caught and ends execute before the
      // reconciliation tables are created.
      for (int i = 6; i <= 8; i++)
        deleteBalance(i);
    }
  }

  /**
   * Deletes the rows of the dependent tables first. It clears PARENT links in BALANEPI before
   * deleting that table's rows, and removes the BALANCES row, keyed by CODIGO, last.
   */
  private void deleteBalance(int balance) throws SQLException {
    try (Statement st = createStatement()) {
      st.executeUpdate("DELETE FROM BALEPICU WHERE BALANCE="+balance);
      st.executeUpdate("DELETE FROM BALEPISUM WHERE BALANCE="+balance);
      st.executeUpdate("UPDATE BALANEPI SET PADRE=NULL WHERE BALANCE="+balance);
      st.executeUpdate("DELETE FROM BALANEPI WHERE BALANCE="+balance);
      st.executeUpdate("DELETE FROM BALANCES WHERE CODIGO="+balance);
    }
  }

  private void createBancoConciliation() throws SQLException {
    try (Statement st = createStatement()) {
      // Each reconciliation is keyed by bank and start date. Its lines in BANCONCILIN are deleted
      // in cascade with their header.
      st.executeUpdate(
            "CREATE TABLE BANCONCIL ("
         +    "BANCO    INTEGER NOT NULL,"
         +    "FECHAINI DATE NOT NULL,"
         +    "FECHAFIN DATE NOT NULL,"
         +    "SALDOINI DECIMAL NOT NULL,"
         +    "SALDOFIN DECIMAL NOT NULL,"
         +    "PRIMARY KEY (BANCO,FECHAINI))");
      st.executeUpdate("COMMENT ON BANCONCIL IS 'Conciliaciones bancarias (norma 43)'");
      st.executeUpdate(
            "CREATE TABLE BANCONCILIN ("
         +    "BANCO      INTEGER NOT NULL,"
         +    "FECHAINI   DATE NOT NULL,"
         +    "LINEA      INTEGER NOT NULL,"
         +    "FECHA      DATE NOT NULL,"
         +    "CUENTA     CHAR(10),"
         +    "CONCEP     INTEGER,"
         +    "DOCUM      CHAR(20),"
         +    "ESDEBE     BIT NOT NULL,"
         +    "VALOR      DECIMAL NOT NULL,"
         +    "IMPUTACION CHAR(4),"
         +    "REPASO     BIT NOT NULL,"
         +    "OBSERV     LONG CHAR,"
         +    "PRIMARY KEY (BANCO,FECHAINI,LINEA),"
         +    "FOREIGN KEY (BANCO,FECHAINI) REFERENCES BANCONCIL ON DELETE CASCADE,"
         +    "FOREIGN KEY (CONCEP) REFERENCES CONCONT,"
         +    "FOREIGN KEY (CUENTA) REFERENCES CUENTAS,"
         +    "FOREIGN KEY (IMPUTACION) REFERENCES IMPUTACIONES,"
         +    "UNIQUE (BANCO,FECHAINI,FECHA,LINEA))");
    }
  }
}
