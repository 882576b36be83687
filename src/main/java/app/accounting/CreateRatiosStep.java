/*
 * Creates the RATIOS table and its child table RATIOSEPI, then fills both with default rows by
 * calling NIC_CREAR_RATIOS. Each RATIOSEPI row points to a ratio and to a balance entry in
 * BALANEPI.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class CreateRatiosStep extends DbTask
{ @Override public void execute() throws SQLException
  { try (Statement st=createStatement())
    { createRatiosTables(st);
    }
  }

  protected void createRatiosTables(Statement st) throws SQLException
  { st.executeUpdate("CREATE TABLE RATIOS ("+
      "CODIGO  INTEGER NOT NULL,"+
      "NOMBRE  CHAR(40) NOT NULL,"+
      "COLOR   INTEGER NOT NULL,"+
      "FORMULA LONG CHAR NOT NULL,"+
      "OBSERV  LONG CHAR,"+
      "PRIMARY KEY (CODIGO),"+
      "UNIQUE (NOMBRE,CODIGO))"
    );
    // Deleting a ratio also deletes its RATIOSEPI rows, and each (BALANCE,GRUPO,EPIGRAFE) triple
    // must match an existing BALANEPI row.
    st.executeUpdate("CREATE TABLE RATIOSEPI ("+
      "RATIO    INTEGER NOT NULL,"+
      "CODIGO   CHAR(15) NOT NULL,"+
      "BALANCE  INTEGER NOT NULL,"+
      "GRUPO    CHAR NOT NULL,"+
      "EPIGRAFE CHAR(15) NOT NULL,"+
      "ANTERIOR BIT NOT NULL,"+
      "PRIMARY KEY (RATIO,CODIGO),"+
      "FOREIGN KEY (BALANCE,GRUPO,EPIGRAFE) REFERENCES BALANEPI,"+
      "FOREIGN KEY (RATIO) REFERENCES RATIOS "+
        "ON DELETE CASCADE)");
    st.executeUpdate("COMMENT ON RATIOSEPI.ANTERIOR IS 'Calcular en el ejercicio anterior'");
    // If the default ratios cannot be created, leave both tables empty
    try { st.executeUpdate("CALL NIC_CREAR_RATIOS"); }
    catch (SQLException e)
    { System.out.println("No se ha podido crear los ratios.");
      // The child rows go first so the foreign key to RATIOS cannot block the cleanup; the tables
      // stay in place and only the rows left by the failed call are removed.
      st.executeUpdate("DELETE FROM RATIOSEPI");
      st.executeUpdate("DELETE FROM RATIOS");
    }
  }
}
