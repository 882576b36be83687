package client.jdbc;

import app.accounting.DataWriter;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.Diagnostics;

/**
 * Server-side statement seen from the client: the id the server gave it (0 until the first
 * execution), the session it belongs to, its last result and the rows asked per fetch. A statement
 * from an earlier session (before a reconnect) has an id the server no longer knows.
 */
public abstract class ServerStatement {
   protected ProtocolConnection connection;
   protected int statementId;
   protected ResultSetImpl resultSet;
   protected int resultCode;
   protected int fetchSize;
   protected int maxRows;
   private int sessionNumber;

   protected ServerStatement(ProtocolConnection owner) {
      this.connection = owner;
      // Recording the session lets needsRebind detect a later reconnect.
      this.sessionNumber = owner.getSessionCount();
   }

   protected int getSessionNumber() {
      return this.sessionNumber;
   }

   /**
    * After a reconnect the server id is void: it is dropped, so the next execution sends the whole
    * statement again, and the caller must resend every parameter.
    */
   protected boolean needsRebind() {
      int current = this.connection.getSessionCount();
      if (current == this.sessionNumber) {
         return false;
      }
      // The session number is updated here, so this returns true only once per reconnect.
      this.sessionNumber = current;
      this.statementId = 0;
      this.resultSet = null;
      return true;
   }

   /**
    * Checked before each execution: the statement must still be attached to an open connection.
    */
   protected void prepareSql(String sql) throws SQLException {
      if (this.connection == null || this.connection.isClosed()) {
         throw new SQLException("La conexión está cerrada.\n" + sql);
      }
   }

   /** 0 means no limit; the result set stops after this many rows. */
   protected void setMaxRows(int rows) {
      this.maxRows = rows;
   }

   protected void setFetchSize(int rows) {
      this.fetchSize = rows;
   }

   /**
    * Closes the statement on the server (tag 5) when it has an id there from the current session,
    * and detaches it from the connection. Only in-process connections wait for the reply.
    */
   protected void invalidate() throws SQLException {
      try {
         ProtocolConnection owner = this.connection;
         // A statement without an id, or with one from an earlier session, has nothing to close on
         // the server.
         if (owner != null && this.statementId != 0 && !owner.isClosed() && owner.isReadable()
               && this.sessionNumber == owner.getSessionCount()) {
            DataWriter writer = owner.getOutput();
            writer.writeTag(5);
            writer.writeInt(this.statementId);
            writer.flush();
            // Over a socket the server answers no close; a failure comes with the next reply.
            if (!owner.isRemote()) {
               owner.readResponse(5);
            }
         }
      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      } finally {
         // This runs even when the write fails, so the statement is always detached afterwards and
         // a second call sends nothing.
         this.statementId = 0;
         this.resultSet = null;
         this.connection = null;
      }
   }

   /**
    * Called by the connection for each queued statement, under its lock.
    */
   protected void release() throws SQLException {
      this.invalidate();
   }
}
