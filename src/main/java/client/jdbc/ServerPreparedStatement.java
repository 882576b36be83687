/*
 * Runs a parameterised SQL statement on the server, reusing the server-side statement between runs
 * through the connection's cache. prepare takes the cached instance for the same SQL text or
 * parses a new one. doExecute sends either the parameter types on the first run or the
 * server-assigned id on later runs, then the parameters marked as bound, and reads back a result
 * set or an update count. release returns a statement that has an id to the cache. After a run,
 * only parameters set since are sent again.
 */
package client.jdbc;

import app.accounting.ArrayCodec;
import app.accounting.BlobStream;
import app.accounting.DataReader;
import app.accounting.DataWriter;
import app.accounting.SqlParser;
import app.accounting.SqlSyntaxException;
import app.accounting.ValueUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Consumer;

import lib.util.Diagnostics;
import lib.util.XArray;

public final class ServerPreparedStatement extends ServerStatement {
   private final String sql;
   private final XArray paramTypes;
   private final Object[] values;
   private final boolean[] bound;
   /**
    * Input streams met while values are written in writeStreams; they are sent after all values
    * and then reset.
    */
   private ArrayList streams;

   private ServerPreparedStatement(ProtocolConnection owner, String sqlText) {
      super(owner);

      try {
         try {
            this.sql = sqlText;
            SqlParser parser = owner.getParser();
            this.paramTypes = parser.parse(sqlText);
            this.values = new Object[parser.getCount()];
            this.bound = new boolean[this.values.length];
         } catch (SqlSyntaxException e) {
            SQLException error = new SQLException(Diagnostics.messageOf(e) + "\n" + sqlText);
            error.setStackTrace(e.getStackTrace());
            throw error;
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * A reused statement has every parameter reset to null and marked for sending, and its row
    * limit cleared.
    */
   protected static ServerPreparedStatement prepare(ProtocolConnection owner, String sqlText) {
      ServerPreparedStatement statement = owner.findStatement(sqlText);
      if (statement == null) {
         statement = new ServerPreparedStatement(owner, sqlText);
      } else {
         statement.clearParams();
         statement.setMaxRows(0);
      }

      return statement;
   }

   private boolean doExecute() throws IOException, SQLException {
      // When needsRebind holds, every parameter is marked for sending, not only those set since
      // the last run.
      if (this.needsRebind()) {
         Arrays.fill(this.bound, true);
      }

      // Queued statements are released first, which may return others to the cache, before this
      // request is written.
      this.connection.flushPending();
      DataReader reader = this.connection.getInput();
      DataWriter writer = this.connection.getOutput();
      if (this.statementId == 0) {
         writer.writeTag(3);
         writer.writeBoolean(this.connection.syncAutoCommit());
         ArrayCodec.writeArray(writer, this.paramTypes);
      } else {
         writer.writeTag(6);
         writer.writeBoolean(this.connection.syncAutoCommit());
         writer.writeInt(this.statementId);
      }

      // The last flag tells the server whether a ResultSetImpl already exists on this side.
      writer.writeShort(this.fetchSize);
      writer.writeBoolean(this.resultSet == null);
      this.writeParams(reader, writer);
      writer.flush();
      // Registers the SQL text so that a server error raised for this request includes it.
      this.connection.setWarning(this.sql);
      if (this.statementId == 0) {
         this.connection.readResponse(3);
         // The server assigns the id on the first run, and an existing result set is given the id
         // as well.
         this.statementId = reader.readInt();
         assert this.statementId > 0;

         if (this.resultSet != null) {
            this.resultSet.setStatementId(this.statementId);
         }
      } else {
         this.connection.readResponse(6);
      }

      // A result code of -1 means a result set follows, and any non-negative value is an update
      // count. A new ResultSetImpl is built when the server asks for one or none exists yet.
      this.resultCode = reader.readInt();
      if (this.resultCode == -1) {
         // The flag is always read, even when no result set exists yet, so the reader stays
         // aligned with the reply.
         if (reader.readBoolean() || this.resultSet == null) {
            this.resultSet = new ResultSetImpl(this.connection, this.statementId, this.fetchSize);
         } else {
            this.resultSet.setFetchSize(this.fetchSize);
         }

         this.resultSet.open();
      } else {
         if (this.resultCode < 0) {
            throw new AssertionError();
         }

         this.resultSet = null;
      }

      // After a successful run nothing is marked, so the next run sends only parameters set in
      // between.
      Arrays.fill(this.bound, false);
      return this.resultSet != null;
   }

   protected boolean execute() throws SQLException {
      this.prepareSql(this.sql);

      try {
         return this.doExecute();
      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      }
   }

   @Override
   protected void release() throws SQLException {
      // A statement that has never run has no server id, so it is detached instead of cached.
      if (this.statementId == 0) {
         this.connection = null;
         this.resultSet = null;
      } else {
         this.connection.cacheStatement(this.sql, this);
      }

   }

   protected ResultSetImpl getResultSet() throws SQLException {
      if (!this.execute()) {
         throw new SQLException("La sentencia no devuelve un ResultSet");
      } else {
         return this.resultSet;
      }
   }

   /**
    * For a query, rows are counted by iterating, so three rows give 3; otherwise the update count
    * is returned.
    */
   protected int countRows() throws SQLException {
      this.execute();
      if (this.resultSet != null) {
         this.resultCode = 0;

         while(this.resultSet.next()) {
            ++this.resultCode;
         }
      }

      return this.resultCode;
   }

   protected void clearParams() {
      Arrays.fill(this.values, null);
      Arrays.fill(this.bound, true);
   }

   /**
    * Parameters are 1-based. Index 0, or any index past paramCount, throws
    * ArrayIndexOutOfBoundsException.
    */
   protected void setParam(int index, Object value) {
      index = index - 1;
      this.values[index] = value;
      this.bound[index] = true;
   }

   protected int paramCount() {
      return this.values.length;
   }

   private void writeParams(DataReader reader, DataWriter writer) throws IOException {
      if (this.writeBoundCount(writer)) {
         if (this.connection.isRemote()) {
            this.writeStreams(reader, writer);
         } else {
            this.writeValues(writer);
         }

      }
   }

   /**
    * Example: with bound {true, false, true} it writes 2, and the values follow under tags 1 and
    * 3. A count of zero means no values are written.
    */
   private boolean writeBoundCount(DataWriter writer) throws IOException {
      int count = 0;

      for(int index = 0; index < this.bound.length; ++index) {
         if (this.bound[index]) {
            ++count;
         }
      }

      writer.writeTag(count);
      return count > 0;
   }

   private void writeStreams(DataReader reader, DataWriter writer) throws IOException {
      try {
         this.streams = null;
         // Streams met while writing values are collected and sent after them
         writer.setStreamSink((Consumer<InputStream>)this::addStream);

         for(int index = 0; index < this.values.length; ++index) {
            if (this.bound[index]) {
               writer.writeTag(index + 1);
               writer.writeObject(this.values[index]);
            }
         }

         if (this.streams != null) {
            Iterator iterator = this.streams.iterator();

            while(iterator.hasNext()) {
               BlobStream stream = (BlobStream)iterator.next();
               // Each collected stream is copied after all the values, with the reader passed
               // along to copy.
               stream.copy(reader, writer);
            }

            this.streams = null;
         }
      } finally {
         // The sink is removed on every exit so that later writes on this writer add no streams to
         // this statement.
         writer.setStreamSink(null);
      }

   }

   /**
    * Non-socket sessions send each bound value converted by ValueUtils.toStorable through
    * writeFallback, with no stream collection.
    */
   private void writeValues(DataWriter writer) throws IOException {
      for(int index = 0; index < this.values.length; ++index) {
         if (this.bound[index]) {
            writer.writeTag(index + 1);
            writer.writeFallback(ValueUtils.toStorable(this.values[index]));
         }
      }

   }

   private void addStream(InputStream stream) {
      if (this.streams == null) {
         this.streams = new ArrayList();
      }

      this.streams.add(new BlobStream(stream));
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
