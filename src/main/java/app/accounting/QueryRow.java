package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import lib.util.XArray;

/**
 * <p>Query a single row from the database query.</p>
 */
public
class QueryRow extends RowTypedSession {

  private String lastTable, lastSql;
  private PreparedStatement statement;
  private boolean hasRow;
  private SQLRow row;

  /**
   * <p>Query a single row from the database query configured with an array.
   * The first value is the table name to get the row type for query result set,
   * the second is the SQL select statement to execute and the rest of the
   * array values are the query parameters.</p>
   *
   * @param   values
   *          The data to configure this data session statement.
   */
  @Override
  public void processArray(XArray values) throws SQLException {
    Iterator it = values.iterator();
    String table = (String)it.next();
    String sql = (String)it.next();
    // The statement and the row buffer are reused while table and SQL stay the same. A change in
    // either rebuilds both.
    if (!table.equals(lastTable) || !sql.equals(lastSql)) {
      close();
      defineRowTypes(table);
      statement = prepare(sql);
      row = newRow();
      lastTable = table;
      lastSql = sql;
    }
    // The remaining values are bound in order, starting from parameter 1.
    for (int i = 1; it.hasNext();)
      statement.setObject(i++, it.next());

    ResultSet rset = statement.executeQuery();
    // Only the first result row is read. hasRow is false when the query returns nothing.
    if (hasRow = rset.next()) {
      // Columns are copied by position up to the table's column count, so the query's select list
      // must follow that order.
      int nc = getRowType().getColumnCount();
      for (int i = 1; i <= nc; ++i)
        row.set(i, rset.getObject(i));
    }
  }

  /**
   * <p>Return the row fetched from the last statement execution, only
   * once.</p>
   */
  @Override
  public SQLRow fetchRow() {
    // A row is returned once. Later calls give null until processArray runs again. The same row
    // object is refilled by each query.
    boolean t = hasRow;
    hasRow = false;
    return t ? row : null;
  }

  /**
   * <p>Release all the resources held by this object.</p>
   */
  @Override
  public void close() throws SQLException {
    closeQuietly(statement);
    statement = null;
    row = null;
    lastSql = null;
    lastTable = null;
  }
}
