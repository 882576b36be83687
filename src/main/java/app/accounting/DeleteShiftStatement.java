package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * <p>Delete a row from a database table and then shift the rest of rows down,
 * decrementing the numerical sequence in a given column to leave an
 * uninterrupted range of positive numbers.
 * Optionally the database table provides support for the clause: <em>CASCADE
 * UPDATE</em>.</p>
 */
public final
class DeleteShiftStatement extends SqlSession {

  private StringBuilder sql = new StringBuilder();
  private String table;
  private String[] keys;
  private boolean cascade;
  private PreparedStatement deleteStmt, updateStmt;

  /**
   * <p>Delete a table row and decrement the numerical sequence in a given
   * column for all the subsequent rows, to leave an uninterrupted range of
   * positive numbers.</p>
   *
   * @param   table
   *          The name of the database table.
   * @param   keys
   *          The column names that configure all the values in the array
   *          parameter.The last one is the column name of the sequence to
   *          shift down.
   * @param   values
   *          The values of the columns in the row to delete and then shift
   *          down.
   * @param   cascade
   *          If the target table supports <em>CASCADE UPDATE</em>.If the table
   *          identifier begins with a '#' character, cascade is set to false.
   */
  public void deleteAndShift(String table, String[] keys, XArray values,
      boolean cascade) throws SQLException {
    assert values.size() == keys.length;
    // A table name starting with '#' always turns cascade off.
    if (table.charAt(0) == '#')
      cascade = false;
    // The prepared statements are kept between calls. Any change of table, key contents or cascade
    // closes them so they are rebuilt.
    if (!equalValues(this.table, table) || !equalArrays(this.keys, keys)
        || this.cascade != cascade) {
      close();
      this.table = table;
      this.keys = keys;
      this.cascade = cascade;
    }
    if (deleteStmt == null) {
      sql.setLength(0);
      sql.append("DELETE FROM ");
      sql.append(table);
      sql.append(" WHERE ");
      for (int i = 0; i < keys.length; ++i) {
        if (i > 0)
          sql.append(" AND ");
        sql.append(keys[i]);
        sql.append("=?");
      }
      deleteStmt = prepare(sql.toString());
    }
    // All key values, including the position, pick the row to delete.
    for (int i = 0; i < keys.length; ++i)
      deleteStmt.setObject(i + 1, values.get(i));
    // A missing row throws before any row is shifted.
    if (deleteStmt.executeUpdate() == 0)
      throw new SQLException("No se ha encontrado la línea a borrar");

    if (updateStmt == null) {
      sql.setLength(0);
      sql.append("UPDATE ");
      if (this.cascade)
        sql.append("CASCADE ");
      sql.append(table);
      sql.append(" SET ");
      // Parameter 1 is the new position. Parameters 2 to keys.length+1 are the keys, and the last
      // of them is the current position.
      sql.append(keys[keys.length - 1]);
      sql.append("=?");
      sql.append(" WHERE ");
      for (int i = 0; i < keys.length; ++i) {
        if (i > 0)
          sql.append(" AND ");
        sql.append(keys[i]);
        sql.append("=?");
      }
      updateStmt = prepare(sql.toString());
    }
    // The leading keys are bound once. Only the two position parameters change in the loop.
    for (int i = 0; i < keys.length - 1; ++i)
      updateStmt.setObject(i + 2, values.get(i));
    // Starting just after the deleted position, each row moves down by one until no row is found.
    // Deleting 3 of 1..5 moves 4→3 and 5→4, then stops at 6. A gap in the sequence stops the shift
    // early.
    for (int i = ((Integer)values.get(keys.length - 1)).intValue() + 1;;) {
      updateStmt.setObject(1, i - 1);
      updateStmt.setObject(keys.length + 1, i);
      if (updateStmt.executeUpdate() == 0)
        break;
      ++i;
    }
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(deleteStmt);
    deleteStmt = null;
    closeQuietly(updateStmt);
    updateStmt = null;
    // Clearing table and keys makes the next call rebuild both statements.
    table = null;
    keys = null;
  }
}
