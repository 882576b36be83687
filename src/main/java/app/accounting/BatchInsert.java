package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * <p>Insert several rows in a database following the column names of a
 * table.</p>
 */
public
class BatchInsert extends SqlSession {

  private PreparedStatement insertStmt;
  private StringBuilder sql = new StringBuilder();

  /**
   * <p>Insert a set of rows in a database table.</p>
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
    // Same layout as BatchDelete. Extra trailing elements are checked only by an assertion.
    Iterator it = values.iterator();
    String table = (String)it.next();
    String[] keys = splitText((String)it.next());
    XArray rows = (XArray)it.next();
    assert !it.hasNext();
    close();

    sql.setLength(0);
    // With table t and keys a,b this gives: INSERT INTO t (a,b) VALUES (?,?).
    sql.append("INSERT INTO " + table + " (" + keys[0]);
    for (int i = 1; i < keys.length; ++i)
      sql.append("," + keys[i]);
    sql.append(") VALUES (?");
    for (int i = 1; i < keys.length; ++i)
      sql.append(",?");
    sql.append(')');
    insertStmt = prepare(sql.toString());
    for (Object row: rows) {
      // An XArray row must have exactly one value per column. Any other object is the single
      // value, allowed only with one column.
      if (row instanceof XArray) {
        XArray subrow = (XArray)row;
        if (subrow.size() != keys.length)
          throw new SQLException();
        int i = 1;
        for (Object o: subrow)
          insertStmt.setObject(i++, o);
      }
      else {
        if (keys.length != 1)
          throw new SQLException();
        insertStmt.setObject(1, row);
      }
      insertStmt.executeUpdate();
    }
    // The statement is closed after the batch, so each call prepares it again.
    close();
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(insertStmt);
    insertStmt = null;
  }
}
