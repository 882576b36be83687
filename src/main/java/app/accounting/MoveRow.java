package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * <p>Move a row in a database table, including also an update on some columns'
 * values.
 * The positions of the rows are ordered subdivisions configured by one or more
 * columns, and the last one is the one that represents the exact position. The
 * moved row is parked at position 0 while the rows between its old and its new
 * position are shifted by one, and then it takes its new position.</p>
 */
public final
class MoveRow extends SqlSession {

  private StringBuilder sql = new StringBuilder();
  private String table;
  private String[] keys;
  private String[] columns;
  private boolean cascade;
  private PreparedStatement maxStmt, updateStmt, shiftStmt;
  private static String updateErrorMessage = "No se ha podido actualizar";

  /**
   * <p>Move a row in a table, updating also the values in some columns, and
   * leave an uninterrupted sequence of positive numbers.
   * The column configuration for the row identification involves one or more
   * columns, and the last one is the sequence column.</p>
   *
   * @param   table
   *          The name of the database table.
   * @param   keys
   *          The column names that identify the row. The last one is the
   *          column name of the sequence.
   * @param   values
   *          The values of the key columns followed by the new position. If
   *          the new position is null the row is moved to the last position,
   *          otherwise the position is kept between 1 and the last position.
   * @param   columns
   *          The other column names to update its values in the same row.
   * @param   columnValues
   *          The values of the columns for the row to update.
   * @param   cascade
   *          If the target table supports <em>CASCADE UPDATE</em>.If the table
   *          identifier begins with a '#' character, cascade is set to false.
   * @return  The final position for the row.
   */
  public int updateAt(String table, String[] keys, XArray values,
      String[] columns, XArray columnValues, boolean cascade) throws SQLException {
    // values holds the key values, the last of which is the current position, followed by the new
    // position.
    assert keys.length == values.size() - 1;
    assert columns.length == columnValues.size();
    if (table.charAt(0) == '#')
      cascade = false;
    // The cached statements are reused only while table, key and column contents and cascade stay
    // the same. Any change closes and rebuilds them.
    if (!equalValues(this.table, table) || !equalArrays(this.keys, keys)
        || !equalArrays(this.columns, columns) || this.cascade != cascade) {
      close();
      this.table = table;
      this.keys = keys;
      this.columns = columns;
      this.cascade = cascade;
    }
    // The other columns are updated first, while the row can still be found by its old key values.
    if (columns.length > 0)
      updateRow(values, columnValues);
    return moveRow(values);
  }

  private void updateRow(XArray keyValues, XArray columnValues)
      throws SQLException {
    if (updateStmt == null) {
      sql.setLength(0);
      sql.append("UPDATE ");
      sql.append(table);
      sql.append(" SET ");
      sql.append(columns[0] + "=?");
      for (int i = 1; i < columns.length; ++i)
        sql.append("," + columns[i] + "=?");
      sql.append(" WHERE ");
      sql.append(keys[0] + "=?");
      for (int i = 1; i < keys.length; ++i)
        sql.append(" AND " + keys[i] + "=?");
      updateStmt = prepare(sql.toString());
    }
    int i, j;
    // Column values are bound first and key values after them, matching the SET then WHERE order
    // in the SQL.
    for (i = 0, j = 1; i < columns.length; ++i)
      updateStmt.setObject(j++, columnValues.get(i));
    for (i = 0; i < keys.length; ++i)
      updateStmt.setObject(j++, keyValues.get(i));
    // A row that is not found throws before any position changes.
    if (updateStmt.executeUpdate() == 0)
      throw new SQLException(updateErrorMessage);
  }

  private int maxPosition(XArray values) throws SQLException {
    if (maxStmt == null) {
      sql.setLength(0);
      sql.append("SELECT ");
      sql.append(keys[keys.length - 1]);
      sql.append(" FROM ");
      sql.append(table);
      // The descending order puts the highest position first, so only one row is fetched.
      sql.append(" ORDER BY ");
      for (int i = 0; i < keys.length; ++i) {
        if (i > 0)
          sql.append(',');
        sql.append(keys[i]);
        sql.append(" DESC");
      }
      // The INDEX placeholders take the leading key values bound below. With one key there are
      // none, and the whole table is ordered.
      if (keys.length > 1) {
        sql.append(" INDEX ");
        for (int i = 0; i < keys.length - 1; ++i) {
          if (i > 0)
            sql.append(',');
          sql.append(keys[i]);
          sql.append("=?");
        }
      }
      maxStmt = prepare(sql.toString());
      maxStmt.setFetchSize(1);
    }
    for (int i = 0; i < keys.length - 1; ++i)
      maxStmt.setObject(i + 1, values.get(i));
    ResultSet rset = maxStmt.executeQuery();
    // An empty result gives 1.
    return rset.next() ? rset.getInt(1) : 1;
  }

  private int moveRow(XArray values) throws SQLException {
    // A null new position leaves newPos at the maximum, so the row goes last.
    int maxPos = maxPosition(values), newPos = maxPos;
    int oldPos = ((Integer)values.get(keys.length - 1)).intValue();
    Integer newPosObj = (Integer)values.get(keys.length);

    // Clamps the requested position. With maxPos 5, a request of 9 becomes 5 and a request of 0
    // becomes 1.
    if (newPosObj != null) {
      newPos = newPosObj.intValue();
      if (newPos < 1)
        newPos = 1;
      else if (newPos > maxPos)
        newPos = maxPos;
    }
    // Nothing moves when the row is already in place. Parking is skipped too.
    if (oldPos == newPos)
      return newPos;

    if (shiftStmt == null) {
      sql.setLength(0);
      sql.append("UPDATE ");
      if (cascade)
        sql.append("CASCADE ");
      sql.append(table);
      sql.append(" SET ");
      sql.append(keys[keys.length - 1]);
      sql.append("=? WHERE ");
      for (int i = 0; i < keys.length; ++i) {
        if (i > 0)
          sql.append(" AND ");
        sql.append(keys[i]);
        sql.append("=?");
      }
      shiftStmt = prepare(sql.toString());
    }
    // posIdx is the SET value. colIdx is the WHERE parameter of the position column.
    int posIdx = 1, colIdx = keys.length + 1;
    // The key values select the row; the last one is its current position.
    for (int i = 0; i < keys.length; ++i)
      shiftStmt.setObject(i + 2, values.get(i));
    // Parking the row at 0 frees its old position, so the shifted rows can take it without two
    // rows sharing a key.
    shiftStmt.setObject(posIdx, 0);
    if (shiftStmt.executeUpdate() == 0)
      throw new SQLException(updateErrorMessage);

    if (oldPos <= newPos) {
      if (oldPos >= newPos)
        throw new SQLException();
      // Rows move up in ascending order, so each one lands on a freed slot. Old 2 to new 5 moves
      // 3→2, 4→3 and 5→4. The loop stops at the first missing position.
      for (int i = oldPos + 1; i <= newPos; ++i) {
        shiftStmt.setObject(posIdx, i - 1);
        shiftStmt.setObject(colIdx, i);
        if (shiftStmt.executeUpdate() == 0)
          break;
      }
    }
    else {
      // Rows are taken from the one next to the old position, so each target slot is already free.
      // Old 5 to new 2 moves 4→5, 3→4 and 2→3.
      for (int i = oldPos - 1; i >= newPos; --i) {
        shiftStmt.setObject(posIdx, i + 1);
        shiftStmt.setObject(colIdx, i);
        if (shiftStmt.executeUpdate() == 0)
          break;
      }
    }
    // Moves the parked row from 0 to its new position. The leading keys are still bound from
    // before.
    shiftStmt.setObject(colIdx, 0);
    shiftStmt.setObject(posIdx, newPos);
    if (shiftStmt.executeUpdate() == 0)
      throw new SQLException(updateErrorMessage);
    return newPos;
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(maxStmt);
    maxStmt = null;
    closeQuietly(updateStmt);
    updateStmt = null;
    closeQuietly(shiftStmt);
    shiftStmt = null;
    table = null;
    keys = null;
    columns = null;
  }
}
