package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * <p>Update several rows from a database following the column names of a
 * table.</p>
 */
public
class BatchUpdate extends SqlSession {

  private PreparedStatement updateStmt;
  private StringBuilder sql = new StringBuilder();

  /**
   * <p>Update a set of rows from a database table.</p>
   *
   * @param   table
   *          The name of the database table.
   * @param   set
   *          The columns and values to update separated by commas with the
   *          syntax: col1=val1,col2=val2...
   * @param   key
   *          The column names to identify the row which follow in the array.
   * @param   rows
   *          For every row a sublist of values is added to the array in the
   *          proper order.
   */
  @Override
  public void processArray(XArray values) throws SQLException {
    Iterator it = values.iterator();
    String table = (String)it.next();
    // The set text is put into the SQL as it stands. Each row's values are bound from parameter 1
    // onward, first to any '?' in set and then to the keys.
    String set = (String)it.next();
    String[] keys = splitText((String)it.next());
    XArray rows = (XArray)it.next();
    assert !it.hasNext();
    close();

    sql.setLength(0);
    sql.append("UPDATE ");
    sql.append(table);
    sql.append(" SET ");
    sql.append(set);
    for (int i = 0; i < keys.length; ++i) {
      sql.append(i == 0 ? " WHERE " : " AND ");
      sql.append(keys[i]);
      sql.append("=?");
    }
    updateStmt = prepare(sql.toString());
    // Unlike insert and delete, every row here must be an XArray. The row size is not checked
    // against the parameter count.
    for (Iterator it2 = rows.iterator(); it2.hasNext();) {
      int i = 1;
      for (Object o: (XArray)it2.next())
        updateStmt.setObject(i++, o);
      // A row that updates nothing ends the batch with an exception. Rows already executed stay
      // updated unless the caller rolls back.
      if (updateStmt.executeUpdate() == 0)
        throw new SQLException();
    }
    close();
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(updateStmt);
    updateStmt = null;
  }
}
