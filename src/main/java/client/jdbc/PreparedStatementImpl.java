package client.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * JDBC prepared statement: the SQL is parsed once on the client (ServerPreparedStatement) and values are
 * bound by position, 1-based. Values keep their engine types (Integer, BigDecimal, XDate...).
 */
public final class PreparedStatementImpl extends StatementImpl implements PreparedStatement {
   /**
    * Kept so that the statement can be prepared lazily, on the first call that needs it.
    */
   private final String sql;

   protected PreparedStatementImpl(ClientConnection owner, String sql) {
      super(owner);
      this.sql = sql;
   }

   /** The protocol statement, taken from the connection's cache on first use. */
   private ServerPreparedStatement statement() throws SQLException {
      ProtocolConnection session = this.session();
      if (this.statement == null) {
         this.statement = ServerPreparedStatement.prepare(session, this.sql);
      }
      // Applied on every call, not only after preparing, so limit changes made after the first
      // execution also reach the prepared statement.
      this.applyLimits();
      return this.statement;
   }

   @Override
   public void setObject(int index, Object value) throws SQLException {
      // The index is 1-based and goes through unchanged; the prepared statement checks the range.
      this.statement().setParam(index, value);
   }

   @Override
   public ResultSet executeQuery() throws SQLException {
      return this.limit(this.statement().getResultSet());
   }

   @Override
   public int executeUpdate() throws SQLException {
      return this.statement().countRows();
   }

   @Override
   public boolean execute() throws SQLException {
      ServerPreparedStatement target = this.statement();
      // Only a query has a result set for the limits to apply to; an update returns false and
      // leaves it alone.
      boolean query = target.execute();
      if (query) {
         this.limit(target.resultSet);
      }
      return query;
   }

   @Override
   public void clearParameters() throws SQLException {
      this.statement().clearParams();
   }

   @Override
   public ParameterMetaData getParameterMetaData() throws SQLException {
      // Only the parameter count is known, so every parameter is reported as an IN of type OTHER
      // with unknown nullability, since values keep their engine types.
      int count = this.statement().paramCount();
      return new ParameterMetaData() {
         @Override public int getParameterCount() { return count; }
         @Override public int isNullable(int param) { return ParameterMetaData.parameterNullableUnknown; }
         @Override public boolean isSigned(int param) { return true; }
         @Override public int getPrecision(int param) { return 0; }
         @Override public int getScale(int param) { return 0; }
         @Override public int getParameterType(int param) { return java.sql.Types.OTHER; }
         @Override public String getParameterTypeName(int param) { return "OTHER"; }
         @Override public String getParameterClassName(int param) { return Object.class.getName(); }
         @Override public int getParameterMode(int param) { return ParameterMetaData.parameterModeIn; }
         @Override public boolean isWrapperFor(Class iface) { return false; }
         @Override public Object unwrap(Class iface) throws SQLException { throw unsupported(); }
      };
   }

   /** Only a query that has run has a known result shape. */
   @Override
   public ResultSetMetaData getMetaData() throws SQLException {
      // Null before any query has run, or after an update, because then no column shape is known.
      ResultSet results = this.getResultSet();
      return results == null ? null : results.getMetaData();
   }

   /**
    * Null binds the same way whatever the SQL type code; the code is ignored.
    */
   @Override public void setNull(int index, int sqlType) throws SQLException { this.setObject(index, null); }
   @Override public void setNull(int index, int sqlType, String typeName) throws SQLException { this.setObject(index, null); }
   @Override public void setBoolean(int index, boolean value) throws SQLException { this.setObject(index, value); }
   @Override public void setByte(int index, byte value) throws SQLException { this.setObject(index, value); }
   @Override public void setShort(int index, short value) throws SQLException { this.setObject(index, value); }
   @Override public void setInt(int index, int value) throws SQLException { this.setObject(index, value); }
   @Override public void setLong(int index, long value) throws SQLException { this.setObject(index, value); }
   /**
    * Goes through the float's decimal string so that 0.1f binds as 0.1 and not as
    * 0.100000001490116119384765625.
    */
   @Override public void setFloat(int index, float value) throws SQLException { this.setObject(index, new BigDecimal(Float.toString(value))); }
   /**
    * BigDecimal.valueOf uses Double.toString, so 0.1 binds as 0.1 and not as its exact binary
    * expansion.
    */
   @Override public void setDouble(int index, double value) throws SQLException { this.setObject(index, BigDecimal.valueOf(value)); }
   @Override public void setBigDecimal(int index, BigDecimal value) throws SQLException { this.setObject(index, value); }
   @Override public void setString(int index, String value) throws SQLException { this.setObject(index, value); }
   @Override public void setNString(int index, String value) throws SQLException { this.setObject(index, value); }
   @Override public void setBytes(int index, byte[] value) throws SQLException { this.setObject(index, value); }
   @Override public void setDate(int index, Date value) throws SQLException { this.setObject(index, value); }
   /**
    * The calendar is ignored; the date binds as given.
    */
   @Override public void setDate(int index, Date value, Calendar calendar) throws SQLException { this.setObject(index, value); }
   @Override public void setTime(int index, Time value) throws SQLException { this.setObject(index, value); }
   @Override public void setTime(int index, Time value, Calendar calendar) throws SQLException { this.setObject(index, value); }
   /**
    * The stream binds as it is; the length argument is ignored.
    */
   @Override public void setBinaryStream(int index, InputStream value) throws SQLException { this.setObject(index, value); }
   @Override public void setBinaryStream(int index, InputStream value, int length) throws SQLException { this.setObject(index, value); }
   @Override public void setBinaryStream(int index, InputStream value, long length) throws SQLException { this.setObject(index, value); }
   @Override public void setBlob(int index, InputStream value) throws SQLException { this.setObject(index, value); }
   @Override public void setBlob(int index, InputStream value, long length) throws SQLException { this.setObject(index, value); }
   /**
    * The target SQL type and scale are ignored; the value binds with its own Java type.
    */
   @Override public void setObject(int index, Object value, int sqlType) throws SQLException { this.setObject(index, value); }
   @Override public void setObject(int index, Object value, int sqlType, int scale) throws SQLException { this.setObject(index, value); }

   // Batches and the remaining value types are not supported.
   @Override public void addBatch() throws SQLException { throw unsupported(); }
   @Override public void setArray(int index, Array value) throws SQLException { throw unsupported(); }
   @Override public void setAsciiStream(int index, InputStream value, int length) throws SQLException { throw unsupported(); }
   @Override public void setAsciiStream(int index, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void setAsciiStream(int index, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void setBlob(int index, Blob value) throws SQLException { throw unsupported(); }
   @Override public void setCharacterStream(int index, Reader value, int length) throws SQLException { throw unsupported(); }
   @Override public void setCharacterStream(int index, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void setCharacterStream(int index, Reader value) throws SQLException { throw unsupported(); }
   @Override public void setClob(int index, Clob value) throws SQLException { throw unsupported(); }
   @Override public void setClob(int index, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void setClob(int index, Reader value) throws SQLException { throw unsupported(); }
   @Override public void setNCharacterStream(int index, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void setNCharacterStream(int index, Reader value) throws SQLException { throw unsupported(); }
   @Override public void setNClob(int index, NClob value) throws SQLException { throw unsupported(); }
   @Override public void setNClob(int index, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void setNClob(int index, Reader value) throws SQLException { throw unsupported(); }
   @Override public void setRef(int index, Ref value) throws SQLException { throw unsupported(); }
   @Override public void setRowId(int index, RowId value) throws SQLException { throw unsupported(); }
   @Override public void setSQLXML(int index, SQLXML value) throws SQLException { throw unsupported(); }
   @Override public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException { throw unsupported(); }
   @Override public void setTimestamp(int index, Timestamp value) throws SQLException { throw unsupported(); }
   @Override public void setURL(int index, java.net.URL value) throws SQLException { throw unsupported(); }
   @Override public void setUnicodeStream(int index, InputStream value, int length) throws SQLException { throw unsupported(); }
}
