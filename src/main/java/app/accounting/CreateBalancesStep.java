/*
 * Calls the NIC_CREAR_BALANCES procedure, from execute only when DatabaseSetup.hasAccounts is
 * true; the static form lets any DbTask make the call.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class CreateBalancesStep extends DbTask
{ @Override public void execute() throws SQLException
  { if (DatabaseSetup.hasAccounts(getConnection())) createBalances(this);
  }

  public static void createBalances(DbTask task) throws SQLException
  { try (Statement st=task.createStatement())
    { st.executeUpdate("CALL NIC_CREAR_BALANCES");
    }
  }
}
