package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * <p>Delete several rows from a database following the column names of a
 * table.</p>
 */
public
class BatchDelete extends SqlSession {

  private PreparedStatement deleteStmt;
  private StringBuilder sql = new StringBuilder();

  /**
   * <p>Delete a set of rows from a database table.</p>
   *
   * @param   table
   *          The name of the database table.
   * @param   keys
   *          The column names that configure in order all the values in the
   *          rows parameter which follow in the array.
   * @param   rows
   *          For every row a sublist of values is added to the array in the
   *          proper order.
   */
  @Override
  public void processArray(XArray values) throws SQLException {
    // The array holds the table name, then the key column list as one text passed to splitText,
    // then the rows array. Any further element is rejected.
    Iterator it = values.iterator();
    String table = (String)it.next();
    String[] keys = splitText((String)it.next());
    XArray rows = (XArray)it.next();
    if (it.hasNext())
      throw new SQLException();
    // Closes any statement left from an earlier call before the new DELETE is prepared.
    close();

    sql.setLength(0);
    sql.append("DELETE FROM ");
    sql.append(table);
    sql.append(" WHERE ");
    sql.append(keys[0]);
    sql.append("=?");
    for (int i = 1; i < keys.length; ++i) {
      sql.append(" AND ");
      sql.append(keys[i]);
      sql.append("=?");
    }
    deleteStmt = prepare(sql.toString());
    for (Object row: rows) {
      // An XArray row gives one value per key, in key order. Any other object is taken as the only
      // key value, and that is allowed only when there is exactly one key.
      if (row instanceof XArray) {
        XArray subrow = (XArray)row;
        if (subrow.size() != keys.length)
          throw new SQLException();
        int i = 1;
        for (Iterator it2 = subrow.iterator(); it2.hasNext();)
          deleteStmt.setObject(i++, it2.next());
      }
      else {
        if (keys.length != 1)
          throw new SQLException();
        deleteStmt.setObject(1, row);
      }
      // Each row runs its own DELETE. A row that matches nothing does not raise an error.
      deleteStmt.executeUpdate();
    }
    // The statement is closed after the batch, so every call prepares it again.
    close();
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(deleteStmt);
    deleteStmt = null;
  }
}
