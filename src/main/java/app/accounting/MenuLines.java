/*
 * Keeps the MENLINEAS rows of a menu permission in step with the list of menu codes passed as user
 * data. insert writes the lines after the permission row, while update deletes every line of the
 * permission and writes the list again. Any code not yet found in MENUS is added there before its
 * line. Statements are prepared on first use and released by close.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Maintains the menu lines of a menu permission.
 */
public class MenuLines extends TableForm {
  /**
   * Creates a new row in the MENUS table
   */
  private PreparedStatement insertMenuStatement;
  /**
   * Checks if a row with a given primary key exists in MENUS
   */
  private PreparedStatement menuCheckStatement;
  /**
   * Inserts a row into the slave table
   */
  private PreparedStatement insertLineStatement;
  /**
   * Deletes MENLINEAS rows
   */
  private PreparedStatement deleteLineStatement;

  @Override
  public void insert() throws SQLException {
    super.insert();
    insertMenuLines();
  }

  /**
   * Deleting before inserting makes the new list replace the old one instead of being added to it.
   */
  @Override
  public void update() throws SQLException {
    super.update();
    deleteMenuLines();
    insertMenuLines();
  }

  /**
   * The permission code is bound once as parameter 1, and only the menu code changes per line; a
   * null user data value makes the loop throw NullPointerException.
   */
  private void insertMenuLines() throws SQLException {
    var permissionId = getCurrentRow().getInteger("CODIGO");
    var menus = (XArray) getUserData();

    if (insertLineStatement == null) {
      insertLineStatement = prepare("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)");
    }

    insertLineStatement.setObject(1, permissionId);

    for (Object menuId : menus) {
      if (!menuExists(menuId)) {
        insertMenu(menuId);
      }

      insertLineStatement.setObject(2, menuId);
      insertLineStatement.executeUpdate();
    }
  }

  private void deleteMenuLines() throws SQLException {
    var permissionId = getCurrentRow().getInteger("CODIGO");

    if (deleteLineStatement == null) {
      deleteLineStatement = prepare("DELETE FROM MENLINEAS WHERE MENPERMISO=?");
    }

    deleteLineStatement.setObject(1, permissionId);
    deleteLineStatement.executeUpdate();
  }

  /**
   * Probes with an UPDATE statement and treats a nonzero affected-row count as meaning the menu
   * exists.
   */
  private boolean menuExists(Object menuId) throws SQLException {
    if (menuCheckStatement == null) {
      menuCheckStatement = prepare("UPDATE MENUS WHERE CODIGO=?");
    }

    menuCheckStatement.setObject(1, menuId);
    return menuCheckStatement.executeUpdate() != 0;
  }

  private void insertMenu(Object menuId) throws SQLException {
    if (insertMenuStatement == null) {
      insertMenuStatement = prepare("INSERT INTO MENUS (CODIGO) VALUES (?)");
    }

    insertMenuStatement.setObject(1, menuId);
    insertMenuStatement.executeUpdate();
  }

  @Override
  public void close() throws SQLException {
    super.close();
    closeQuietly(insertMenuStatement);
    insertMenuStatement = null;
    closeQuietly(menuCheckStatement);
    menuCheckStatement = null;
    closeQuietly(insertLineStatement);
    insertLineStatement = null;
    closeQuietly(deleteLineStatement);
    deleteLineStatement = null;
  }
}
