/*
 * Renames balances 7 and 8 by reading each current name first, so a second run or an already
 * renamed balance changes nothing.
 */
package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RenameBalanceNamesStep extends DbTask
{ @Override public void execute() throws SQLException
  { try (Statement st=createStatement()) { renameBalances(st); }
  }

  public static void renameBalances(Statement st) throws SQLException
  { renameBalance(st,7,"BALANCE DE SITUACIÓN");
    renameBalance(st,8,"CUENTA DE PÉRDIDAS Y GANANCIAS");
  }

  // Appends " NORMAL" to the balance name only if it still has the given name
  private static void renameBalance(Statement st, Integer id, String newName)
    throws SQLException
  {
    ResultSet rs=st.executeQuery("SELECT NOMBRE FROM BALANCES WHERE CODIGO="+id);
    // Example: balance 7 named BALANCE DE SITUACIÓN becomes BALANCE DE SITUACIÓN NORMAL; a missing
    // row or any other name is left as it is.
    if (rs.next()&&newName.equals(rs.getString(1)))
      st.executeUpdate("UPDATE BALANCES SET NOMBRE='"+newName+" NORMAL' WHERE CODIGO="+id);
  }
}
