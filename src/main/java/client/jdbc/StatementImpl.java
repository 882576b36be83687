package client.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * JDBC statement over the connection's protocol statements. Each SQL text runs as a
 * ServerPreparedStatement with no parameters; the one that produced the current result is kept until
 * the next execution or close, and is then queued back to the connection, which caches it.
 */
public class StatementImpl implements Statement {
   /**
    * This is null once closed, and isClosed checks only this field.
    */
   protected ClientConnection owner;
   protected ServerPreparedStatement statement;
   protected int fetchSize;
   protected int maxRows;

   protected StatementImpl(ClientConnection owner) {
      this.owner = owner;
   }

   /**
    * Every execution passes through here, so a closed statement or connection fails before
    * anything is sent.
    */
   protected final ProtocolConnection session() throws SQLException {
      if (this.owner == null || this.owner.isClosed()) {
         throw new SQLException("La sentencia está cerrada.");
      }
      return this.owner.getSession();
   }

   /** Queues the current protocol statement back to the connection. */
   protected final void releaseStatement() {
      // Without a session the statement is dropped instead of being queued.
      if (this.statement != null) {
         if (this.owner != null && this.owner.getSession() != null) {
            this.owner.getSession().enqueue(this.statement);
         }
         this.statement = null;
      }
   }

   /**
    * session() runs first, so a closed statement throws while still holding its current protocol
    * statement.
    */
   private ServerPreparedStatement prepareText(String sql) throws SQLException {
      ProtocolConnection session = this.session();
      this.releaseStatement();
      this.statement = ServerPreparedStatement.prepare(session, sql);
      // A cached statement carries the fetch size of its last user. Both limits are overwritten
      // from this statement's settings.
      this.applyLimits();
      return this.statement;
   }

   protected final void applyLimits() {
      this.statement.setFetchSize(this.fetchSize);
      this.statement.setMaxRows(this.maxRows);
   }

   protected final ResultSetImpl limit(ResultSetImpl results) {
      // The result set stops after maxRows rows, and 0 means no limit.
      results.setMaxRows(this.maxRows);
      return results;
   }

   @Override
   public ResultSet executeQuery(String sql) throws SQLException {
      return this.limit(this.prepareText(sql).getResultSet());
   }

   @Override
   public int executeUpdate(String sql) throws SQLException {
      // For a query this returns the number of rows read, not an error.
      return this.prepareText(sql).countRows();
   }

   @Override
   public boolean execute(String sql) throws SQLException {
      boolean query = this.prepareText(sql).execute();
      if (query) {
         this.limit(this.statement.resultSet);
      }
      return query;
   }

   @Override
   public ResultSet getResultSet() {
      return this.statement == null ? null : this.statement.resultSet;
   }

   @Override
   public int getUpdateCount() {
      // It is -1 when nothing has run or the result is a result set.
      return this.statement == null || this.statement.resultSet != null ? -1 : this.statement.resultCode;
   }

   @Override
   public boolean getMoreResults() {
      // Each execution yields a single result.
      return false;
   }

   @Override
   public void close() {
      // A second close does nothing more, since both steps accept an already cleared state.
      this.releaseStatement();
      this.owner = null;
   }

   @Override
   public boolean isClosed() {
      return this.owner == null;
   }

   @Override
   public Connection getConnection() {
      return this.owner;
   }

   /** Rows asked from the server per round trip; 0 lets the server choose. */
   @Override
   public void setFetchSize(int rows) throws SQLException {
      if (rows < 0) {
         throw new SQLException("Tamaño erróneo: " + rows);
      }
      this.fetchSize = rows;
      // The current statement gets the new size too, so its next execution uses it.
      if (this.statement != null) {
         this.statement.setFetchSize(rows);
      }
   }

   @Override
   public int getFetchSize() {
      return this.fetchSize;
   }

   @Override
   public void setMaxRows(int rows) throws SQLException {
      if (rows < 0) {
         throw new SQLException("Número de filas erróneo: " + rows);
      }
      // This takes effect at the next execution or result, through applyLimits and limit.
      this.maxRows = rows;
   }

   @Override
   public int getMaxRows() {
      return this.maxRows;
   }

   /** Asks the server to stop the work in progress (tag 15). */
   @Override
   public void cancel() throws SQLException {
      this.session().sendSync();
   }

   @Override public SQLWarning getWarnings() { return null; }
   @Override public void clearWarnings() { }
   @Override public boolean getMoreResults(int current) { return false; }
   @Override public int getResultSetType() { return ResultSet.TYPE_FORWARD_ONLY; }
   @Override public int getResultSetConcurrency() { return ResultSet.CONCUR_READ_ONLY; }
   @Override public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
   @Override public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
   /**
    * Only forward fetching is accepted. Any other direction throws.
    */
   @Override public void setFetchDirection(int direction) throws SQLException { if (direction != ResultSet.FETCH_FORWARD) throw unsupported(); }
   @Override public void setEscapeProcessing(boolean enable) { }
   @Override public int getMaxFieldSize() { return 0; }
   @Override public int getQueryTimeout() { return 0; }
   @Override public boolean isPoolable() { return false; }
   @Override public void setPoolable(boolean poolable) { }
   @Override public boolean isCloseOnCompletion() { return false; }
   @Override public boolean isWrapperFor(Class iface) { return false; }

   // Label of the calling method, used as the message of unsupported-feature exceptions.
   protected static SQLFeatureNotSupportedException unsupported() {
      // Element 1 of the stack trace is the caller of unsupported(), giving messages such as
      // "XStatement.addBatch".
      return new SQLFeatureNotSupportedException("XStatement." + new Exception().getStackTrace()[1].getMethodName());
   }

   // Batches, generated keys and the other options are not supported.
   @Override public void addBatch(String sql) throws SQLException { throw unsupported(); }
   @Override public void clearBatch() throws SQLException { throw unsupported(); }
   @Override public void closeOnCompletion() throws SQLException { throw unsupported(); }
   @Override public boolean execute(String sql, String[] keys) throws SQLException { throw unsupported(); }
   @Override public boolean execute(String sql, int keys) throws SQLException { throw unsupported(); }
   @Override public boolean execute(String sql, int[] keys) throws SQLException { throw unsupported(); }
   @Override public int[] executeBatch() throws SQLException { throw unsupported(); }
   @Override public int executeUpdate(String sql, String[] keys) throws SQLException { throw unsupported(); }
   @Override public int executeUpdate(String sql, int keys) throws SQLException { throw unsupported(); }
   @Override public int executeUpdate(String sql, int[] keys) throws SQLException { throw unsupported(); }
   @Override public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
   @Override public void setCursorName(String name) throws SQLException { throw unsupported(); }
   @Override public void setMaxFieldSize(int value) throws SQLException { throw unsupported(); }
   @Override public void setQueryTimeout(int value) throws SQLException { throw unsupported(); }
   @Override public Object unwrap(Class iface) throws SQLException { throw unsupported(); }
}
