package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * <p>Insert a row to a database table taking into account the
 * position column, and shift down the rest of rows to make space, to leave an
 * uninterrupted range of positive numbers.</p>
 */
public final
class OrderedInsert extends SqlSession {

  private StringBuilder sql = new StringBuilder();
  private String table;
  private String[] keys;
  private String[] extraColumns;
  private String[] indexes;
  private int positionIndex;
  private PreparedStatement maxStmt, shiftStmt, insertStmt;
  private boolean cascade;

  /**
   * <p>Insert a row in the position indicated by the position column
   * and shift down the rest of the rows in the same category to make space.
   * The category is given by a set of column name and its values with which
   * the last one is the one with the position to insert the row.
   * <br>If the position value is not null, all the rows since
   * that position will be shifted down.</p>
   *
   * @param   table
   *          The name of the database table.
   * @param   keys
   *          The column names that configure all the values in the array
   *          parameter.The last one is the column name of the sequence to
   *          shift down.
   * @param   extraColumns
   *          The other column names to insert values in the same row.
   * @param   values
   *          The values of the columns in the row to insert and then shift
   *          down.
   * @param   cascade
   *          If the target table supports <em>CASCADE UPDATE</em>.If the table
   *          identifier begins with a '#' character, cascade is set to false.
   */
  public int insertAt(String table, String[] keys, String[] extraColumns, XArray values,
      boolean cascade, String[] indexes) throws SQLException {
    // values holds the key values, the last being the position, then the extra column values, in
    // the same order as the INSERT columns.
    assert values.size() == keys.length + extraColumns.length;
    setTarget(table, keys, cascade, extraColumns, indexes);
    // With a null position nothing is shifted, and the row is inserted with a null position.
    if (values.get(positionIndex) != null) {
      // next is one past the highest position, so valid positions run from 1 to next. With rows at
      // 1..4, next is 5. A request of 7 becomes 5 and appends; a request of 2 shifts 2..4 to 3..5.
      int next = nextPosition(values), pos = clampPosition(values, next);
      // When pos equals next the row is appended and nothing needs to move.
      if (pos < next)
        shiftRows(values, pos, next);
    }
    return insertRow(values);
  }

  private void setTarget(String table, String[] keys, boolean cascade,
      String[] extraColumns, String[] indexes) throws SQLException {
    if (table.charAt(0) == '#')
      cascade = false;
    if (!equalValues(this.table, table) || !equalArrays(this.keys, keys)
        || !equalArrays(this.extraColumns, extraColumns)
        || !equalArrays(this.indexes, indexes)
        || this.cascade != cascade) {
      close();
      this.table = table;
      this.keys = keys;
      this.cascade = cascade;
      this.extraColumns = extraColumns;
      this.indexes = indexes;
      // The position column is always the last key. It is recomputed only when the target changes.
      positionIndex = keys.length - 1;
    }
  }

  private int nextPosition(XArray values) throws SQLException {
    if (maxStmt == null) {
      sql.setLength(0);
      sql.append("SELECT ");
      sql.append(keys[positionIndex]);
      sql.append(" FROM ");
      sql.append(table);
      sql.append(" ORDER BY ");
      for (int i = 0; i < keys.length; ++i) {
        if (i > 0)
          sql.append(',');
        sql.append(keys[i]);
        sql.append(" DESC");
      }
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
    // An empty result gives 1, so the first row of a group takes position 1.
    return rset.next() ? rset.getInt(1) + 1 : 1;
  }

  private int clampPosition(XArray values, int max) {
    Integer pos = (Integer)values.get(positionIndex);
    if (pos.intValue() < 1)
      pos = 1;
    else if (pos.intValue() > max)
      pos = max;
    // The clamped position is written back into the caller's array, so the inserted row uses it.
    values.set(positionIndex, pos);
    return pos.intValue();
  }

  private int insertRow(XArray values) throws SQLException {
    if (insertStmt == null) {
      sql.setLength(0);
      sql.append("INSERT INTO ");
      sql.append(table);
      sql.append(" (" + keys[0]);
      for (int i = 1; i < keys.length; ++i)
        sql.append("," + keys[i]);
      for (String col: extraColumns)
        sql.append("," + col);
      sql.append(") VALUES (?");
      for (int i = 1; i < keys.length; ++i)
        sql.append(",?");
      for (String col: extraColumns)
        sql.append(",?");
      // The joined key list is always declared as an index. Other indexes are appended after it,
      // and a repeat of the same name is skipped.
      String indexName = joinText(keys);
      sql.append( ") INDEX (" + indexName + ")");
      if (indexes != null)
        for (String other: indexes)
          if (!indexName.equals(other))
            sql.append(" INDEX (" + other + ")");
      insertStmt = prepare(sql.toString());
    }
    int i = 1;
    for (Object value: values)
      insertStmt.setObject(i++, value);
    // This update count is what insertAt returns, not the position.
    return insertStmt.executeUpdate();
  }

  private void shiftRows(XArray values, int from, int to) throws SQLException {
    if (shiftStmt == null) {
      sql.setLength(0);
      sql.append("UPDATE ");
      if (cascade)
        sql.append("CASCADE ");
      sql.append(table);
      sql.append(" SET ");
      sql.append(keys[positionIndex]);
      sql.append("=?");
      sql.append(" WHERE ");
      for (int i = 0; i < keys.length; ++i) {
        if (i > 0)
          sql.append(" AND ");
        sql.append(keys[i]);
        sql.append("=?");
      }
      shiftStmt = prepare(sql.toString());
    }
    // The leading keys fill parameters 2 to positionIndex+1. Parameters 1 and positionIndex+2
    // change for each row.
    for (int i = 0; i < positionIndex; ++i)
      shiftStmt.setObject(i + 2, values.get(i));
    // Rows move from the highest position down, so each target slot is already empty. Moving from
    // 2 to 5 shifts 4→5, 3→4 and 2→3. Update counts are ignored.
    for (int i = to; --i >= from;) {
      shiftStmt.setObject(1, i + 1);
      shiftStmt.setObject(positionIndex + 2, i);
      shiftStmt.executeUpdate();
    }
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(maxStmt);
    maxStmt = null;
    closeQuietly(shiftStmt);
    shiftStmt = null;
    closeQuietly(insertStmt);
    insertStmt = null;
    // A null table makes setTarget rebuild the statements on the next call, even though keys and
    // indexes stay set.
    table = null;
    extraColumns = null;
  }
}
