/*
 * Defines the current upgrade path: applyUpdates registers the steps from addStepsBeforeCore, then
 * the core step at 8.3.1, which calls upgradeDatabase. upgradeDatabase first makes the MENUS table
 * match the program's menu codes, then calls DatabaseSetup.initialize and
 * CountryDataLoader.seedIfEmpty on the same connection. Menu syncing reads the stored codes into a
 * set once. It then removes stored codes the program lacks, inserts codes the table lacks, and
 * links the inserted OPC_ codes to every permission profile.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import lib.util.XArray;

public class SchemaUpgrade extends VersionUpdater
{
  public SchemaUpgrade(ApplicationWindow mainWindow)
  { super(mainWindow,"8.3.1");
  }

  @Override
  public void applyUpdates()
  { addStepsBeforeCore();
    // The core step is keyed to 8.3.1, the updater's own target version, so it is registered last,
    // after every step added by addStepsBeforeCore.
    addUpdate("8.3.1",new CoreUpgradeStep(this));
  }

  static public void upgradeDatabase(Connection con, MenuBase menuDescription) throws SQLException
  { syncMenus(con, menuDescription);
    DatabaseSetup.initialize(con);
    CountryDataLoader.seedIfEmpty(con);
  }

  // Makes the MENUS table hold exactly the menu codes of the program
  static private void syncMenus(Connection conn, MenuBase menuDescription) throws SQLException
  { Set<String> codes=menuDescription.getMenuCodes();
    Set<String> menusCodes=loadMenuCodes(conn);
    deleteMissingMenus(conn,codes,menusCodes);
    insertNewMenus(conn,codes,menusCodes);
  }

  private static Set<String> loadMenuCodes(Connection conn) throws SQLException
  { Set<String> menusCodes=new HashSet<String>();
    try (Statement st=conn.createStatement())
    { st.setFetchSize(1000);
      ResultSet rs=st.executeQuery("SELECT CODIGO FROM MENUS");
      while (rs.next()) menusCodes.add(rs.getString(1));
    }
    return menusCodes;
  }

  private static void deleteMissingMenus(Connection conn, Set<String> codes,
    Set<String> menusCodes) throws SQLException
  { XArray toDelete=new XArray();
    // Example: stored {A,B} and program {B,C} give toDelete [A] here and newRows [C] below. Each
    // list is passed as one array parameter in a single procedure call.
    for (String code: menusCodes) if (!codes.contains(code)) toDelete.add(code);
    if (toDelete.size()>0) try (PreparedStatement ps=conn.prepareStatement(
      "CALL MULTI_DELETE ('MENUS','CODIGO',?)"))
    { ps.setObject(1,toDelete); ps.executeUpdate();
    }
  }

  private static void insertNewMenus(Connection conn, Set<String> codes,
    Set<String> menusCodes) throws SQLException
  { XArray newRows=new XArray();
    for (String code: codes) if (!menusCodes.contains(code)) newRows.add(code);
    if (newRows.size()>0)
    { try (PreparedStatement ps=conn.prepareStatement(
        "CALL MULTI_INSERT ('MENUS','CODIGO',?)"))
      { ps.setObject(1,newRows); ps.executeUpdate();
      }
      // Only codes inserted in this run get permission lines, so the links profiles already have
      // to older menus are left as they are.
      linkMenuPermissions(conn,newRows);
    }
  }

  // Adds every new "OPC_" menu to each permission profile
  private static void linkMenuPermissions(Connection conn, XArray newRows) throws SQLException
  { try (PreparedStatement query=conn.prepareStatement("SELECT CODIGO FROM MENPERMISOS");
         PreparedStatement insert=conn.prepareStatement(
           "INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)"))
    { ResultSet rs=query.executeQuery();
      // For each profile, one MENLINEAS row is inserted for each new code that starts with OPC_.
      // With 3 profiles and 2 such codes, that makes 6 separate insert executions.
      while (rs.next())
        for (Object row: newRows)
          if (((String)row).startsWith("OPC_"))
          { insert.setObject(1,rs.getObject("CODIGO"));
            insert.setObject(2,row);
            insert.executeUpdate();
          }
    }
  }

  /**
   * Subclasses can return another MenuBase; CoreUpgradeStep calls this method only when the core
   * step runs.
   */
  protected MenuBase createMenuDescription()
  { return new MenuBuilder();
  }

  /**
   * Registers the ordered steps that run before the core step;
   * versions up to 7.5 are blocked.
   */
  protected void addStepsBeforeCore()
  { blockVersion("7.5");
    // Every key here is below 8.3.1, so these steps sit before the core step in version order as
    // well as in registration order.
    addUpdate("7.7.0.1",new CreateRatiosStep());
    addUpdate("7.7.6.1",new AddInvoiceTypeStep());
    addUpdate("8.1.3.1",new CreateBalancesStep());
    addUpdate("8.1.5.1",new RenameBalanceNamesStep());
    addUpdate("8.2.2.1",new AddCountryAlpha3Step());
  }
}
