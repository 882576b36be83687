package client.jdbc;

import app.accounting.BlobStream;
import app.accounting.ByteArrayInput;
import app.accounting.DataReader;
import app.accounting.DataWriter;
import app.accounting.SqlTypes;
import app.accounting.ValueUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import lib.util.Diagnostics;

/**
 * Forward-only result of a server statement. The header (tag 7) gives the table, the column names
 * and their internal types, and whether rows come one per block. Each block (tag 8) starts with a
 * flag that is true when no more rows follow. In-process each block holds one row as an Object[]
 * (null for none); otherwise a block holds either one optional row or a byte count and that many
 * bytes of rows, every row being a null mask and then its non-null values by column type. BLOB
 * contents follow their row in chunks (see BlobStream).
 */
public final class ResultSetImpl implements ResultSet, NamedRow {
   private final ProtocolConnection connection;
   /**
    * Sent with every fetch so that the server continues the right cursor.
    */
   private int statementId;
   /**
    * Rows asked for in each fetch; a value of 1 also makes readBlock expect single-row blocks.
    */
   private int fetchSize;
   /**
    * Zero or negative means no limit.
    */
   private int maxRows;
   private String tableName;
   private String[] names;
   private int[] types;
   private boolean oneRowPerBlock;
   /**
    * Set from the header so that rows without BLOB columns skip readRow's second pass.
    */
   private boolean hasBlobs;
   /**
    * Holds only the rows of the current block; it is cleared before each fetch.
    */
   private final ArrayList rows = new ArrayList();
   private int index;
   /**
    * Counts the rows returned since open; maxRows and getRow both depend on it.
    */
   private int rowNumber;
   private boolean lastBlock;
   private boolean closed;
   /**
    * Set on every value read, so wasNull always reports the most recent getter.
    */
   private boolean wasNull;
   /**
    * Null before the first next, after the last row and after close.
    */
   private Object[] current;

   /**
    * The header is not read here; open must run before any row or metadata access.
    */
   protected ResultSetImpl(ProtocolConnection connection, int statementId, int fetchSize) {
      this.connection = connection;
      this.statementId = statementId;
      this.fetchSize = fetchSize;
   }

   /**
    * Later fetches use the new id; the header already read is kept.
    */
   protected void setStatementId(int id) {
      this.statementId = id;
   }

   /**
    * Applies from the next call to next; zero or a negative value turns the limit off.
    */
   protected void setMaxRows(int rows) {
      this.maxRows = rows;
   }

   /**
    * Reads the header when this result set has none yet, then the first block of rows.
    */
   protected void open() throws IOException, SQLException {
      DataReader in = this.connection.getInput();
      // The header is read only once; opening the same object again reuses the names and types and
      // reads just the first block.
      if (this.names == null) {
         this.connection.readResponse(7);
         // Read order must match the server: the flag, the table, the count, all the names and
         // then all the types.
         this.oneRowPerBlock = in.readBoolean();
         this.tableName = in.readString();
         int count = in.readShort();
         this.names = new String[count];
         this.types = new int[count];
         for (int i = 0; i < count; i++) {
            this.names[i] = in.readString();
         }
         for (int i = 0; i < count; i++) {
            this.types[i] = in.readShort();
            // A single BLOB column anywhere is enough to make readRow run its second pass.
            this.hasBlobs |= ValueUtils.getType(this.types[i]) == SqlTypes.TYPE_BLOB;
         }
      }
      // All cursor state is reset so that a reopened result starts before its first row and is no
      // longer closed.
      this.rows.clear();
      this.index = 0;
      this.rowNumber = 0;
      this.current = null;
      this.closed = false;
      // The first block follows the header without a request; later blocks need fetchMore.
      this.readBlock();
   }

   private void readBlock() throws IOException, SQLException {
      this.connection.readResponse(8);
      DataReader in = this.connection.getInput();
      // Read before the rows so that next knows whether to fetch again once this block runs out,
      // even when the block is empty.
      this.lastBlock = in.readBoolean();
      if (this.connection.getOutput().isTextMode()) {
         Object[] values = (Object[])in.readObject();
         if (values != null) {
            // Exactly the header's column count is taken from values; extra trailing values are
            // dropped.
            Object[] row = new Object[this.names.length];
            System.arraycopy(values, 0, row, 0, row.length);
            this.rows.add(row);
         }
      } else if (this.oneRowPerBlock || this.fetchSize == 1) {
         if (in.readBoolean()) {
            this.rows.add(this.readRow(in));
         }
      } else {
         // A size of zero or less means an empty block; otherwise rows are parsed until the bytes
         // run out, so the row count is implied by the byte length.
         int size = in.readInt();
         if (size > 0) {
            byte[] bytes = new byte[size];
            in.readBytes(bytes, 0, size);
            for (ByteArrayInput block = new ByteArrayInput(bytes); block.hasRemaining(); ) {
               this.rows.add(this.readRow(block));
            }
         }
      }
   }

   private Object[] readRow(DataReader in) throws IOException {
      Object[] row = new Object[this.names.length];
      // After the mask, a non-null cell marks a value that is present; values follow only for
      // those cells, in column order.
      in.readBitFlags(row);
      for (int i = 0; i < row.length; i++) {
         if (row[i] != null) {
            row[i] = in.readTypedValue(this.types[i]);
         }
      }
      // BLOB contents come after all the other values of the row, so they are read in a second
      // pass, again in column order.
      if (this.hasBlobs) {
         for (int i = 0; i < row.length; i++) {
            if (row[i] != null && ValueUtils.getType(this.types[i]) == SqlTypes.TYPE_BLOB) {
               // The bytes are taken now, because the next row follows in the same input.
               row[i] = new BlobStream(null).openStream(in, this.connection.getOutput()).readAllBytes();
            }
         }
      }
      return row;
   }

   /**
    * Asks the server for the next block (tag 8) with the same autocommit flag that the executions
    * send.
    */
   private void fetchMore() throws IOException, SQLException {
      // The previous rows are dropped before the request, so only one block is held at a time.
      this.rows.clear();
      this.index = 0;
      DataWriter out = this.connection.getOutput();
      out.writeTag(8);
      out.writeBoolean(this.connection.syncAutoCommit());
      out.writeInt(this.statementId);
      out.writeShort(this.fetchSize);
      // Flushed before reading so that the request reaches the server; otherwise readBlock could
      // wait for a reply that never comes.
      out.flush();
      this.readBlock();
   }

   @Override
   public boolean next() throws SQLException {
      this.checkOpen();
      try {
         // Cleared first so that a false return or an exception leaves no current row.
         this.current = null;
         // Checked before any fetch, so no block is requested past the limit: with maxRows 10 the
         // 11th call returns false even if the server has more rows.
         if (this.maxRows > 0 && this.rowNumber >= this.maxRows) {
            return false;
         }
         // A loop and not an if, because a fetched block may hold no rows while further blocks
         // still follow.
         while (this.index >= this.rows.size()) {
            if (this.lastBlock) {
               return false;
            }
            this.fetchMore();
         }
         this.current = (Object[])this.rows.get(this.index++);
         this.rowNumber++;
         return true;
      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      }
   }

   private void checkOpen() throws SQLException {
      // A null names array means open never ran, so there are no columns to read.
      if (this.closed || this.names == null) {
         throw new SQLException("El ResultSet está cerrado.");
      }
   }

   private Object value(int column) throws SQLException {
      this.checkOpen();
      if (this.current == null) {
         throw new SQLException("No hay fila actual.");
      }
      // Columns are 1-based: column 1 is current[0].
      if (column < 1 || column > this.current.length) {
         throw new SQLException("Columna errónea: " + column);
      }
      Object value = this.current[column - 1];
      this.wasNull = value == null;
      // CHAR(1) is a Character (type 7) in the engine; the program reads it as a one-character String.
      return value instanceof Character ? value.toString() : value;
   }

   private Number number(int column) throws SQLException {
      Object value = this.value(column);
      if (value == null) {
         // SQL NULL reads as 0; value has already set wasNull.
         return 0;
      } else if (value instanceof Number) {
         return (Number)value;
      } else if (value instanceof Boolean) {
         return (Boolean)value ? 1 : 0;
      } else if (value instanceof Character) {
         return (int)(Character)value;
      } else {
         // Any other value is parsed from its trimmed text, so " 12.50 " gives 12.50; text that is
         // not a number throws NumberFormatException.
         return new BigDecimal(value.toString().trim());
      }
   }

   /**
    * An exact name first; otherwise the name without its table prefix, on either side.
    */
   @Override
   public int findColumn(String label) throws SQLException {
      this.checkOpen();
      // Exact names are tried first so that a qualified label never matches a different column by
      // its bare name.
      for (int i = 0; i < this.names.length; i++) {
         if (this.names[i].equalsIgnoreCase(label)) {
            return i + 1;
         }
      }
      // The table prefix is dropped, so "T.NAME" becomes "NAME"; a label without a dot stays
      // whole, because lastIndexOf returns -1.
      String bare = label.substring(label.lastIndexOf('.') + 1);
      for (int i = 0; i < this.names.length; i++) {
         String name = this.names[i];
         // Column names are compared bare as well; when two tables share a column name, the first
         // one in column order wins.
         if (name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(bare)) {
            return i + 1;
         }
      }
      throw new SQLException("No existe la columna " + label);
   }

   @Override
   public void close() {
      // Only local state changes and nothing is sent to the server; the header is kept, so open
      // can make this object usable again.
      this.closed = true;
      this.rows.clear();
      this.current = null;
   }

   @Override
   public boolean isClosed() {
      return this.closed;
   }

   @Override
   public boolean wasNull() {
      return this.wasNull;
   }

   @Override
   public Object getObject(int column) throws SQLException {
      return this.value(column);
   }

   @Override
   public String getString(int column) throws SQLException {
      Object value = this.value(column);
      // toPlainString avoids exponent notation, so 1E+3 is returned as "1000".
      return value == null ? null : value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
   }

   @Override
   public boolean getBoolean(int column) throws SQLException {
      Object value = this.value(column);
      if (value == null) {
         return false;
      } else if (value instanceof Boolean) {
         return (Boolean)value;
      } else if (value instanceof Number) {
         // Any non-zero number is true, but intValue truncates first, so 0.5 reads as false.
         return ((Number)value).intValue() != 0;
      } else {
         // Only the text "true", in any case, reads as true; "1" stored as text reads as false.
         return Boolean.parseBoolean(value.toString().trim());
      }
   }

   @Override
   public byte getByte(int column) throws SQLException {
      // Narrowing wraps as Number.byteValue does, so 300 gives 44.
      return this.number(column).byteValue();
   }

   @Override
   public short getShort(int column) throws SQLException {
      return this.number(column).shortValue();
   }

   @Override
   public int getInt(int column) throws SQLException {
      return this.number(column).intValue();
   }

   @Override
   public long getLong(int column) throws SQLException {
      return this.number(column).longValue();
   }

   @Override
   public float getFloat(int column) throws SQLException {
      return this.number(column).floatValue();
   }

   @Override
   public double getDouble(int column) throws SQLException {
      return this.number(column).doubleValue();
   }

   @Override
   public BigDecimal getBigDecimal(int column) throws SQLException {
      Object value = this.value(column);
      // A BigDecimal is returned as it is, scale included.
      if (value == null || value instanceof BigDecimal) {
         return (BigDecimal)value;
      }
      Number number = this.number(column);
      // Double and Float go through their decimal string; integer types go through longValue, so
      // the result is exact.
      return number instanceof Double || number instanceof Float ? BigDecimal.valueOf(number.doubleValue()) : number instanceof BigDecimal ? (BigDecimal)number : BigDecimal.valueOf(number.longValue());
   }

   @Override
   @Deprecated
   public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
      BigDecimal value = this.getBigDecimal(column);
      // Rounds half up, so 2.345 at scale 2 gives 2.35.
      return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
   }

   @Override
   public byte[] getBytes(int column) throws SQLException {
      Object value = this.value(column);
      try {
         // A value that is not already a byte array is read whole through getBinaryStream.
         return value == null || value instanceof byte[] ? (byte[])value : this.getBinaryStream(column).readAllBytes();
      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      }
   }

   @Override
   public Date getDate(int column) throws SQLException {
      Object value = this.value(column);
      // Any other non-null value is cast to java.util.Date and rebuilt from its millisecond time.
      return value == null || value instanceof Date ? (Date)value : new Date(((java.util.Date)value).getTime());
   }

   @Override
   public Time getTime(int column) throws SQLException {
      Object value = this.value(column);
      return value == null || value instanceof Time ? (Time)value : new Time(((java.util.Date)value).getTime());
   }

   @Override
   public Timestamp getTimestamp(int column) throws SQLException {
      Object value = this.value(column);
      // Always a new Timestamp, even from a Timestamp, so any precision finer than a millisecond
      // is lost.
      return value == null ? null : new Timestamp(((java.util.Date)value).getTime());
   }

   @Override
   public InputStream getBinaryStream(int column) throws SQLException {
      Object value = this.value(column);
      // Byte arrays, the form readRow gives BLOBs, are handled by the last branch.
      if (value == null || value instanceof InputStream) {
         return (InputStream)value;
      } else if (value instanceof BlobStream) {
         return ((BlobStream)value).openStream(null, null);
      } else {
         return new ByteArrayInputStream((byte[])value);
      }
   }

   @Override
   public Reader getCharacterStream(int column) throws SQLException {
      String value = this.getString(column);
      return value == null ? null : new StringReader(value);
   }

   @Override
   public Object getObject(int column, Class type) throws SQLException {
      // type.cast does not convert the value: CHAR(1) comes back as a String, so asking for
      // Character.class throws ClassCastException.
      return type.cast(this.getObject(column));
   }

   @Override
   public Date getDate(int column, Calendar calendar) throws SQLException {
      // The calendar is ignored, here and in the time and timestamp variants.
      return this.getDate(column);
   }

   @Override
   public Time getTime(int column, Calendar calendar) throws SQLException {
      return this.getTime(column);
   }

   @Override
   public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException {
      return this.getTimestamp(column);
   }

   @Override
   public String getNString(int column) throws SQLException {
      return this.getString(column);
   }

   @Override
   public Reader getNCharacterStream(int column) throws SQLException {
      return this.getCharacterStream(column);
   }

   @Override public Object getObject(String label) throws SQLException { return this.getObject(this.findColumn(label)); }
   @Override public String getString(String label) throws SQLException { return this.getString(this.findColumn(label)); }
   @Override public boolean getBoolean(String label) throws SQLException { return this.getBoolean(this.findColumn(label)); }
   @Override public byte getByte(String label) throws SQLException { return this.getByte(this.findColumn(label)); }
   @Override public short getShort(String label) throws SQLException { return this.getShort(this.findColumn(label)); }
   @Override public int getInt(String label) throws SQLException { return this.getInt(this.findColumn(label)); }
   @Override public long getLong(String label) throws SQLException { return this.getLong(this.findColumn(label)); }
   @Override public float getFloat(String label) throws SQLException { return this.getFloat(this.findColumn(label)); }
   @Override public double getDouble(String label) throws SQLException { return this.getDouble(this.findColumn(label)); }
   @Override public BigDecimal getBigDecimal(String label) throws SQLException { return this.getBigDecimal(this.findColumn(label)); }
   @Override @Deprecated public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return this.getBigDecimal(this.findColumn(label), scale); }
   @Override public byte[] getBytes(String label) throws SQLException { return this.getBytes(this.findColumn(label)); }
   @Override public Date getDate(String label) throws SQLException { return this.getDate(this.findColumn(label)); }
   @Override public Time getTime(String label) throws SQLException { return this.getTime(this.findColumn(label)); }
   @Override public Timestamp getTimestamp(String label) throws SQLException { return this.getTimestamp(this.findColumn(label)); }
   @Override public InputStream getBinaryStream(String label) throws SQLException { return this.getBinaryStream(this.findColumn(label)); }
   @Override public Reader getCharacterStream(String label) throws SQLException { return this.getCharacterStream(this.findColumn(label)); }
   @Override public Object getObject(String label, Class type) throws SQLException { return this.getObject(this.findColumn(label), type); }
   @Override public Date getDate(String label, Calendar calendar) throws SQLException { return this.getDate(this.findColumn(label)); }
   @Override public Time getTime(String label, Calendar calendar) throws SQLException { return this.getTime(this.findColumn(label)); }
   @Override public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException { return this.getTimestamp(this.findColumn(label)); }
   @Override public String getNString(String label) throws SQLException { return this.getString(this.findColumn(label)); }
   @Override public Reader getNCharacterStream(String label) throws SQLException { return this.getCharacterStream(this.findColumn(label)); }

   @Override public SQLWarning getWarnings() { return null; }
   @Override public void clearWarnings() { }
   @Override public Statement getStatement() { return null; }
   /**
    * Returns 0 whenever there is no current row.
    */
   @Override public int getRow() { return this.current == null ? 0 : this.rowNumber; }
   /**
    * True only while no row has been returned and a row is buffered or more blocks may still come,
    * so an empty result is never before the first row.
    */
   @Override public boolean isBeforeFirst() { return this.rowNumber == 0 && (this.index < this.rows.size() || !this.lastBlock); }
   /**
    * Needs at least one row to have been returned, so an empty result is never after the last row.
    */
   @Override public boolean isAfterLast() { return this.current == null && this.rowNumber > 0 && this.index >= this.rows.size() && this.lastBlock; }
   @Override public boolean isFirst() { return this.current != null && this.rowNumber == 1; }
   @Override public int getType() { return ResultSet.TYPE_FORWARD_ONLY; }
   @Override public int getConcurrency() { return ResultSet.CONCUR_READ_ONLY; }
   @Override public int getHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
   @Override public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
   @Override public void setFetchDirection(int direction) throws SQLException { if (direction != ResultSet.FETCH_FORWARD) throw unsupported(); }
   /**
    * Takes effect from the next fetchMore; a value of 1 also switches readBlock to single-row
    * blocks.
    */
   @Override public void setFetchSize(int rows) { this.fetchSize = rows; }
   @Override public int getFetchSize() { return this.fetchSize; }
   @Override public boolean isWrapperFor(Class iface) { return false; }
   @Override public Object unwrap(Class iface) throws SQLException { throw unsupported(); }

   @Override
   public ResultSetMetaData getMetaData() throws SQLException {
      this.checkOpen();
      return new MetaData();
   }

   /** Column descriptions taken from the header. */
   private final class MetaData implements ResultSetMetaData {
      private int type(int column) { return ResultSetImpl.this.types[column - 1]; }
      @Override public int getColumnCount() { return ResultSetImpl.this.names.length; }
      @Override public String getColumnName(int column) { return ResultSetImpl.this.names[column - 1]; }
      @Override public String getColumnLabel(int column) { return this.getColumnName(column); }
      /**
       * Every column reports the single table named in the header.
       */
      @Override public String getTableName(int column) { return ResultSetImpl.this.tableName; }
      @Override public String getSchemaName(int column) { return ""; }
      @Override public String getCatalogName(int column) { return ""; }
      @Override public int getColumnType(int column) { return SqlTypes.toJdbcType(this.type(column)); }
      @Override public String getColumnTypeName(int column) { return JDBCType.valueOf(this.getColumnType(column)).getName(); }
      /**
       * A negative size from the type is reported as 0.
       */
      @Override public int getPrecision(int column) { return Math.max(ValueUtils.getSize(this.type(column)), 0); }
      @Override public int getScale(int column) { return this.getColumnType(column) == Types.DECIMAL ? this.getPrecision(column) : 0; }
      @Override public int getColumnDisplaySize(int column) { return this.getPrecision(column); }
      @Override public boolean isAutoIncrement(int column) { return false; }
      @Override public boolean isCaseSensitive(int column) { return true; }
      @Override public boolean isSearchable(int column) { return true; }
      @Override public boolean isCurrency(int column) { return false; }
      @Override public int isNullable(int column) { return ResultSetMetaData.columnNullableUnknown; }
      @Override public boolean isSigned(int column) { int t = ValueUtils.getType(this.type(column)); return t >= 1 && t <= 5; }
      @Override public boolean isReadOnly(int column) { return true; }
      @Override public boolean isWritable(int column) { return false; }
      @Override public boolean isDefinitelyWritable(int column) { return false; }
      @Override public String getColumnClassName(int column) { return Object.class.getName(); }
      @Override public boolean isWrapperFor(Class iface) { return false; }
      @Override public Object unwrap(Class iface) throws SQLException { throw unsupported(); }
   }

   // Label of the calling method, used as the message of unsupported-feature exceptions.
   private static SQLFeatureNotSupportedException unsupported() {
      return new SQLFeatureNotSupportedException("ResultSet2." + new Exception().getStackTrace()[1].getMethodName());
   }

   // Positioning, updates and the remaining types are not supported.
   @Override public boolean absolute(int row) throws SQLException { throw unsupported(); }
   @Override public void afterLast() throws SQLException { throw unsupported(); }
   @Override public void beforeFirst() throws SQLException { throw unsupported(); }
   @Override public void cancelRowUpdates() throws SQLException { throw unsupported(); }
   @Override public void deleteRow() throws SQLException { throw unsupported(); }
   @Override public boolean first() throws SQLException { throw unsupported(); }
   @Override public Array getArray(String label) throws SQLException { throw unsupported(); }
   @Override public Array getArray(int column) throws SQLException { throw unsupported(); }
   @Override public InputStream getAsciiStream(String label) throws SQLException { throw unsupported(); }
   @Override public InputStream getAsciiStream(int column) throws SQLException { throw unsupported(); }
   @Override public Blob getBlob(String label) throws SQLException { throw unsupported(); }
   @Override public Blob getBlob(int column) throws SQLException { throw unsupported(); }
   @Override public Clob getClob(String label) throws SQLException { throw unsupported(); }
   @Override public Clob getClob(int column) throws SQLException { throw unsupported(); }
   @Override public String getCursorName() throws SQLException { throw unsupported(); }
   @Override public NClob getNClob(String label) throws SQLException { throw unsupported(); }
   @Override public NClob getNClob(int column) throws SQLException { throw unsupported(); }
   @Override public Object getObject(String label, Map map) throws SQLException { throw unsupported(); }
   @Override public Object getObject(int column, Map map) throws SQLException { throw unsupported(); }
   @Override public Ref getRef(String label) throws SQLException { throw unsupported(); }
   @Override public Ref getRef(int column) throws SQLException { throw unsupported(); }
   @Override public RowId getRowId(String label) throws SQLException { throw unsupported(); }
   @Override public RowId getRowId(int column) throws SQLException { throw unsupported(); }
   @Override public SQLXML getSQLXML(String label) throws SQLException { throw unsupported(); }
   @Override public SQLXML getSQLXML(int column) throws SQLException { throw unsupported(); }
   @Override public URL getURL(String label) throws SQLException { throw unsupported(); }
   @Override public URL getURL(int column) throws SQLException { throw unsupported(); }
   @Override public InputStream getUnicodeStream(String label) throws SQLException { throw unsupported(); }
   @Override public InputStream getUnicodeStream(int column) throws SQLException { throw unsupported(); }
   @Override public void insertRow() throws SQLException { throw unsupported(); }
   @Override public boolean isLast() throws SQLException { throw unsupported(); }
   @Override public boolean last() throws SQLException { throw unsupported(); }
   @Override public void moveToCurrentRow() throws SQLException { throw unsupported(); }
   @Override public void moveToInsertRow() throws SQLException { throw unsupported(); }
   @Override public boolean previous() throws SQLException { throw unsupported(); }
   @Override public void refreshRow() throws SQLException { throw unsupported(); }
   @Override public boolean relative(int row) throws SQLException { throw unsupported(); }
   @Override public boolean rowDeleted() throws SQLException { throw unsupported(); }
   @Override public boolean rowInserted() throws SQLException { throw unsupported(); }
   @Override public boolean rowUpdated() throws SQLException { throw unsupported(); }
   @Override public void updateArray(String label, Array value) throws SQLException { throw unsupported(); }
   @Override public void updateArray(int column, Array value) throws SQLException { throw unsupported(); }
   @Override public void updateAsciiStream(String label, InputStream value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateAsciiStream(String label, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateAsciiStream(String label, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void updateAsciiStream(int column, InputStream value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateAsciiStream(int column, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateAsciiStream(int column, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void updateBigDecimal(String label, java.math.BigDecimal value) throws SQLException { throw unsupported(); }
   @Override public void updateBigDecimal(int column, java.math.BigDecimal value) throws SQLException { throw unsupported(); }
   @Override public void updateBinaryStream(String label, InputStream value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateBinaryStream(String label, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateBinaryStream(String label, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void updateBinaryStream(int column, InputStream value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateBinaryStream(int column, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateBinaryStream(int column, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void updateBlob(String label, Blob value) throws SQLException { throw unsupported(); }
   @Override public void updateBlob(String label, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateBlob(String label, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void updateBlob(int column, Blob value) throws SQLException { throw unsupported(); }
   @Override public void updateBlob(int column, InputStream value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateBlob(int column, InputStream value) throws SQLException { throw unsupported(); }
   @Override public void updateBoolean(String label, boolean value) throws SQLException { throw unsupported(); }
   @Override public void updateBoolean(int column, boolean value) throws SQLException { throw unsupported(); }
   @Override public void updateByte(String label, byte value) throws SQLException { throw unsupported(); }
   @Override public void updateByte(int column, byte value) throws SQLException { throw unsupported(); }
   @Override public void updateBytes(String label, byte[] value) throws SQLException { throw unsupported(); }
   @Override public void updateBytes(int column, byte[] value) throws SQLException { throw unsupported(); }
   @Override public void updateCharacterStream(String label, Reader value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateCharacterStream(String label, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateCharacterStream(String label, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateCharacterStream(int column, Reader value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateCharacterStream(int column, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateCharacterStream(int column, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateClob(String label, Clob value) throws SQLException { throw unsupported(); }
   @Override public void updateClob(String label, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateClob(String label, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateClob(int column, Clob value) throws SQLException { throw unsupported(); }
   @Override public void updateClob(int column, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateClob(int column, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateDate(String label, Date value) throws SQLException { throw unsupported(); }
   @Override public void updateDate(int column, Date value) throws SQLException { throw unsupported(); }
   @Override public void updateDouble(String label, double value) throws SQLException { throw unsupported(); }
   @Override public void updateDouble(int column, double value) throws SQLException { throw unsupported(); }
   @Override public void updateFloat(String label, float value) throws SQLException { throw unsupported(); }
   @Override public void updateFloat(int column, float value) throws SQLException { throw unsupported(); }
   @Override public void updateInt(String label, int value) throws SQLException { throw unsupported(); }
   @Override public void updateInt(int column, int value) throws SQLException { throw unsupported(); }
   @Override public void updateLong(String label, long value) throws SQLException { throw unsupported(); }
   @Override public void updateLong(int column, long value) throws SQLException { throw unsupported(); }
   @Override public void updateNCharacterStream(String label, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateNCharacterStream(String label, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateNCharacterStream(int column, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateNCharacterStream(int column, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateNClob(String label, NClob value) throws SQLException { throw unsupported(); }
   @Override public void updateNClob(String label, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateNClob(String label, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateNClob(int column, NClob value) throws SQLException { throw unsupported(); }
   @Override public void updateNClob(int column, Reader value, long length) throws SQLException { throw unsupported(); }
   @Override public void updateNClob(int column, Reader value) throws SQLException { throw unsupported(); }
   @Override public void updateNString(String label, String value) throws SQLException { throw unsupported(); }
   @Override public void updateNString(int column, String value) throws SQLException { throw unsupported(); }
   @Override public void updateNull(String label) throws SQLException { throw unsupported(); }
   @Override public void updateNull(int column) throws SQLException { throw unsupported(); }
   @Override public void updateObject(String label, Object value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateObject(String label, Object value) throws SQLException { throw unsupported(); }
   @Override public void updateObject(int column, Object value, int length) throws SQLException { throw unsupported(); }
   @Override public void updateObject(int column, Object value) throws SQLException { throw unsupported(); }
   @Override public void updateRef(String label, Ref value) throws SQLException { throw unsupported(); }
   @Override public void updateRef(int column, Ref value) throws SQLException { throw unsupported(); }
   @Override public void updateRow() throws SQLException { throw unsupported(); }
   @Override public void updateRowId(String label, RowId value) throws SQLException { throw unsupported(); }
   @Override public void updateRowId(int column, RowId value) throws SQLException { throw unsupported(); }
   @Override public void updateSQLXML(String label, SQLXML value) throws SQLException { throw unsupported(); }
   @Override public void updateSQLXML(int column, SQLXML value) throws SQLException { throw unsupported(); }
   @Override public void updateShort(String label, short value) throws SQLException { throw unsupported(); }
   @Override public void updateShort(int column, short value) throws SQLException { throw unsupported(); }
   @Override public void updateString(String label, String value) throws SQLException { throw unsupported(); }
   @Override public void updateString(int column, String value) throws SQLException { throw unsupported(); }
   @Override public void updateTime(String label, Time value) throws SQLException { throw unsupported(); }
   @Override public void updateTime(int column, Time value) throws SQLException { throw unsupported(); }
   @Override public void updateTimestamp(String label, Timestamp value) throws SQLException { throw unsupported(); }
   @Override public void updateTimestamp(int column, Timestamp value) throws SQLException { throw unsupported(); }
}
