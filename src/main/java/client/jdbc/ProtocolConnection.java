/*
 * Holds one client session with the database server, either over a TCP socket or through an
 * in-process session from a static factory, and hands its reader and writer to statement classes.
 * The public constructor parses the URL. It then either connects and logs in by handshake or asks
 * the factory for a session. reconnectIfNeeded rebuilds a dropped socket session before streams
 * are handed out. readResponse is where replies are read: it skips filler blocks, returns on the
 * expected tag, and turns error replies into SQLExceptions. Prepared statements are kept in an LRU
 * cache keyed by SQL text, and enqueued statements wait until flushPending releases those from the
 * current session number.
 */
package client.jdbc;

import app.accounting.DataReader;
import app.accounting.DataWriter;
import app.accounting.SessionBackend;
import app.accounting.FixedByteArrayOutput;
import app.accounting.KeepAliveOutputStream;
import app.accounting.LruCache;
import app.accounting.DatabasePaths;
import app.accounting.SocketStreams;
import app.accounting.SqlParser;
import app.accounting.StreamDataReader;
import app.accounting.StreamDataWriter;
import app.accounting.UpdateManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.sql.SQLException;

import lib.util.ArrayDeque;
import lib.util.Mutex;
import lib.util.Diagnostics;
import lib.util.LockScope;

public final class ProtocolConnection {
   private final String url;
   private final String host;
   private final String user;
   private final String password;
   private final String database;
   private final int port;
   /**
    * Text placed at the head of the next server error built in readResponse, then cleared; set
    * through setWarning.
    */
   private String warning;
   /**
    * Server id from the first login; zero until then. A later login that reports another id closes
    * the connection.
    */
   private int serverId;
   /**
    * Incremented on every socket connect. Queued statements whose session number differs from this
    * are dropped rather than released.
    */
   private int sessionCount;
   private Socket socket;
   private DataReader input;
   private DataWriter output;
   /**
    * Null unless connected by socket; its closed state is what isReadable and reconnectIfNeeded
    * test.
    */
   private KeepAliveOutputStream socketOut;
   private final SqlParser parser;
   private final LruCache statementCache;
   /**
    * Statements queued by enqueue, guarded by lock and drained by flushPending.
    */
   private final ArrayDeque pending;
   private final Mutex lock;
   private final boolean remote;
   private final boolean local;
   /**
    * Set by syncAutoCommit when auto-commit is off; tells sendAutoCommit and sendRollback whether
    * there is anything to send.
    */
   private boolean dirty;
   /**
    * True while readResponse is waiting for a reply; changed and read only under readLock.
    */
   private boolean reading;
   private boolean autoCommit;
   private final Mutex readLock;
   /**
    * Run before each read in readResponse; null for socket sessions.
    */
   private final Runnable onRead;
   /**
    * Source of in-process sessions; when set, the URL may leave out the host and port part and the
    * database separator.
    */
   private static LocalSessionFactory factory;
   /**
    * Weak reference to the backend of a factory session; null for socket sessions.
    */
   private final WeakReference backendRef;

   public ProtocolConnection(String url, String user, String password) throws SQLException {
      this.parser = new SqlParser();
      this.statementCache = new LruCache(25);
      this.pending = new ArrayDeque();
      this.lock = new Mutex();
      this.autoCommit = true;
      this.readLock = new Mutex();
      // A null user is refused before the URL is examined; a null password becomes an empty
      // string.
      if (user == null) {
         throw new SQLException("Acceso denegado");
      } else {
         this.url = url;
         this.user = user.toUpperCase();
         this.password = password == null ? "" : password;
         String prefix = "jdbc:bd4://";
         String hostName = "localhost";
         int portNumber = 0;
         if (!url.startsWith(prefix)) {
            throw new SQLException("Protocolo erróneo: " + url);
         } else {
            url = url.substring(prefix.length());
            // 58 is ':'. With no colon the whole remainder is kept for the database name, which is
            // allowed only when a factory is set.
            int colon = url.indexOf(58);
            if (factory == null && colon == -1) {
               throw new SQLException("No se ha especificado la dirección y/o el número de puerto donde hay que conectar.");
            } else {
               if (colon != -1) {
                  hostName = url.substring(0, colon);
                  url = url.substring(colon + 1);
               }

               int slash = url.indexOf(47);
               if (factory == null && slash == -1) {
                  throw new SQLException("No se ha especificado el nombre de la base de datos.");
               } else {
                  if (colon != -1 && slash != -1) {
                     portNumber = Integer.parseInt(url.substring(0, slash));
                     url = url.substring(slash + 1);
                  }

                  this.database = url.toUpperCase();
                  DatabasePaths.validateName(this.database);
                  this.local = hostName.equals("127.0.0.1") || hostName.equalsIgnoreCase("localhost");
                  this.remote = portNumber != 0 || !this.local;
                  this.host = hostName;
                  this.port = portNumber;
                  if (this.remote) {
                     this.backendRef = null;
                     this.onRead = null;
                     this.connect();
                  } else {
                     try {
                        // The factory session supplies the pump run before reads, both streams and
                        // the weak backend reference; any failure becomes an SQLException.
                        ConnectionSession session = factory.create(this.database, this.user);
                        this.onRead = session.openPump();
                        this.input = session.getReaderD();
                        this.output = session.getWriterD();
                        this.backendRef = session.getOwnerRef();
                     } catch (Exception e) {
                        throw Diagnostics.toSQLException(e);
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Builds a session over streams already supplied. remote and local are both false, so close
    * sends no closing tag and reconnectIfNeeded never acts; with no socketOut, isReadable is
    * always true.
    */
   protected ProtocolConnection(Runnable onRead, DataReader input, DataWriter output, String url, String user, WeakReference backendRef) {
      this.parser = new SqlParser();
      this.statementCache = new LruCache(25);
      this.pending = new ArrayDeque();
      this.lock = new Mutex();
      this.autoCommit = true;
      this.readLock = new Mutex();
      this.onRead = onRead;
      this.input = input;
      this.output = output;
      this.url = url;
      this.user = user;
      this.backendRef = backendRef;
      this.password = "";
      this.database = url.toUpperCase();
      this.host = "localhost";
      this.port = 0;
      this.remote = false;
      this.local = false;
   }

   public static void setFactory(LocalSessionFactory connectionFactory) {
      factory = connectionFactory;
   }

   /**
    * Reconnects first if needed, so the count returned reflects a reconnection that just happened.
    */
   protected int getSessionCount() {
      this.reconnectIfNeeded();
      return this.sessionCount;
   }

   private void connect() {
      try {
         try {
            assert this.remote;

            // Incremented before the socket is opened, so statements from the previous session
            // stop matching even if this connect fails.
            ++this.sessionCount;
            this.openSocket();
            this.handshake();
         } catch (IOException e) {
            SQLException denied = new SQLException("Acceso denegado");
            denied.setStackTrace(e.getStackTrace());
            throw denied;
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private void openSocket() throws SQLException {
      try {
         assert this.remote;

         this.socket = SocketStreams.open(this.host, this.port);
      } catch (IOException e) {
         SQLException error = new SQLException("No puedo conectar con " + this.host + ":" + this.port + "\n" + Diagnostics.messageOf(e));
         error.setStackTrace(e.getStackTrace());
         throw error;
      }
   }

   private void handshake() throws IOException, SQLException {
      assert this.remote;

      boolean sendUpdate = false;
      InputStream socketIn = this.socket.getInputStream();
      OutputStream rawOut = this.socket.getOutputStream();
      // Protocol header sent before the login request
      FixedByteArrayOutput header = new FixedByteArrayOutput(4);
      header.writeShort(3028);
      header.writeShort(15);
      rawOut.write(header.getBuffer());
      // The wrapped stream feeds both the writer and the keep-alive, and its closed state later
      // marks the connection as dropped.
      this.socketOut = new KeepAliveOutputStream(this.socket, SocketStreams.wrapOutput(this.socket, rawOut));
      this.input = new StreamDataReader(SocketStreams.wrapInput(this.socket, socketIn));
      this.output = new StreamDataWriter(this.socketOut);
      // When an update flag is pending, tag 23 goes before the login. Its reply is read and the
      // update applied before the login reply is read.
      if (UpdateManager.consumeUpdateFlag()) {
         sendUpdate = true;
         this.output.writeTag(23);
      }

      this.output.writeTag(1);
      this.output.writeString(this.database);
      this.output.writeString(this.user);
      this.output.writeString(this.password);
      if (sendUpdate) {
         UpdateManager.sendVersionInfo(this.output);
      }

      this.output.flush();
      if (sendUpdate) {
         this.readResponse(23);
         UpdateManager.applyUpdate(this.input, this.output);
      }

      this.readResponse(1);
      // The login reply is followed by the server id, which checkServerRestart compares with the
      // one from the first login.
      this.checkServerRestart(this.input.readInt());
      // Keep-alive starts only after the login reply has been read successfully.
      if (this.socketOut != null) {
         this.socketOut.startKeepAlive();
      }

   }

   /**
    * Example: the first login reports 7, which is stored. A reconnect reporting 7 passes, while
    * one reporting 8 closes the connection and throws.
    */
   private void checkServerRestart(int id) throws SQLException {
      if (this.serverId == 0) {
         this.serverId = id;
      } else if (this.serverId != id) {
         this.close();
         throw new SQLException("El servidor ha sido reiniciado.\nPor favor, cierre el programa y vuelva a conectar.");
      }

   }

   /**
    * Evicts and invalidates the oldest entries until there is room. If the SQL is already cached,
    * the existing entry stays and the incoming statement is invalidated, so only one statement per
    * SQL text stays live.
    */
   protected void cacheStatement(String sql, ServerPreparedStatement statement) throws SQLException {
      assert this.sessionCount == statement.getSessionNumber();

      for(; this.statementCache.isFull(); ((ServerPreparedStatement)this.statementCache.removeOldest()).invalidate()) {
      }

      if (this.statementCache.get(sql) == null) {
         this.statementCache.put(sql, statement);
      } else {
         statement.invalidate();
      }

   }

   /**
    * Removes rather than gets, so a statement is out of the cache while in use and comes back
    * through cacheStatement when released.
    */
   protected ServerPreparedStatement findStatement(String sql) {
      this.reconnectIfNeeded();
      return (ServerPreparedStatement)this.statementCache.remove(sql);
   }

   /**
    * Does nothing once closed; otherwise the statement waits, under lock, for the next
    * flushPending.
    */
   protected void enqueue(ServerStatement statement) {
      if (!this.isClosed()) {
         LockScope scope = this.lock.acquire();
         Throwable failure = null;

         try {
            this.pending.enqueue(statement);
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            if (scope != null) {
               if (failure != null) {
                  try {
                     scope.close();
                  } catch (Throwable suppressed) {
                     failure.addSuppressed(suppressed);
                  }
               } else {
                  scope.close();
               }
            }

         }

      }
   }

   /**
    * Drains the queue under lock. Statements whose session number differs from the current one are
    * dropped without release, as they were made before the latest connect.
    */
   protected void flushPending() throws SQLException {
      LockScope scope = this.lock.acquire();
      Throwable failure = null;

      try {
         while (!this.pending.isEmpty()) {
            ServerStatement statement = (ServerStatement)this.pending.removeFirst();
            if (this.sessionCount == statement.getSessionNumber()) {
               statement.release();
            }
         }
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         if (scope != null) {
            if (failure != null) {
               try {
                  scope.close();
               } catch (Throwable suppressed) {
                  failure.addSuppressed(suppressed);
               }
            } else {
               scope.close();
            }
         }

      }
   }

   /**
    * Blocks until a reply with the expected tag arrives. It returns with the reader positioned
    * just after the tag, so the caller reads the payload.
    */
   protected void readResponse(int expected) throws SQLException {
      try {
         try {
            LockScope scope = this.readLock.acquire();
            Throwable failure = null;

            try {
               // Set under readLock so that sendSync can see a read is under way.
               this.reading = true;
            } catch (Throwable e) {
               failure = e;
               throw e;
            } finally {
               if (scope != null) {
                  if (failure != null) {
                     try {
                        scope.close();
                     } catch (Throwable suppressed) {
                        failure.addSuppressed(suppressed);
                     }
                  } else {
                     scope.close();
                  }
               }

            }

            // For factory sessions, the pump obtained from the session runs before reading.
            if (this.onRead != null) {
               this.onRead.run();
            }

            int tag;
            try {
               while(true) {
                  tag = this.input.readUnsignedByte();
                  if (tag != 27) {
                     break;
                  }

                  // Tag 27 is followed by a count of filler bytes that are discarded
                  for(int remaining = this.input.readInt(); remaining > 0; --remaining) {
                     this.input.readUnsignedByte();
                  }
               }
            } catch (InterruptedIOException e) {
               throw Diagnostics.toSQLException(e);
            }

            if (tag == expected) {
               return;
            }

            // Any tag other than the expected one or 10 is an error. While expecting 1 or 23
            // (login or update), it is reported as access denied.
            if (tag != 10) {
               if (expected != 1 && expected != 23) {
                  throw new SQLException("Dato inesperado");
               }

               throw new SQLException("Acceso denegado");
            }

            // Tag 10 carries a server-side error: message and remote stack trace
            String message = this.input.readString();
            StackTraceElement[] remoteTrace = new StackTraceElement[this.input.readShort()];

            for(int index = 0; index < remoteTrace.length; ++index) {
               String className = this.input.readString();
               String methodName = this.input.readString();
               String fileName = this.input.readString();
               short lineNumber = this.input.readShort();
               // An empty file name becomes null, which StackTraceElement treats as unknown.
               if (fileName.length() == 0) {
                  fileName = null;
               }

               remoteTrace[index] = new StackTraceElement(className, methodName, fileName, lineNumber);
            }

            StringBuilder builder = new StringBuilder();
            // The pending warning, set to the SQL text by ServerPreparedStatement before it reads,
            // heads the message. It is cleared here so it cannot attach to a later error.
            if (this.warning != null) {
               builder.append(this.warning);
               builder.append("\n\n");
               this.warning = null;
            }

            builder.append(message);
            SQLException error = new SQLException(builder.toString());
            StackTraceElement[] localTrace = error.getStackTrace();
            // Remote frames come first and local ones after, so the trace runs from the
            // server-side failure down to this call.
            StackTraceElement[] combined = new StackTraceElement[remoteTrace.length + localTrace.length];
            System.arraycopy(remoteTrace, 0, combined, 0, remoteTrace.length);
            System.arraycopy(localTrace, 0, combined, remoteTrace.length, localTrace.length);
            error.setStackTrace(combined);
            throw error;
         } catch (EOFException e) {
            // End of stream while expecting 1 or 23 is reported as access denied, like a refused
            // login.
            if (expected == 1 || expected == 23) {
               throw new SQLException("Acceso denegado");
            }

            throw Diagnostics.toSQLException(e);
         } catch (IOException e) {
            throw Diagnostics.toSQLException(e);
         } finally {
            // Cleared on every exit, normal or not, so a later sendSync does not write tag 15 when
            // nothing is being read.
            LockScope scope = this.readLock.acquire();
            Throwable failure = null;

            try {
               this.reading = false;
            } catch (Throwable e) {
               failure = e;
               throw e;
            } finally {
               if (scope != null) {
                  if (failure != null) {
                     try {
                        scope.close();
                     } catch (Throwable suppressed) {
                        failure.addSuppressed(suppressed);
                     }
                  } else {
                     scope.close();
                  }
               }

            }

         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Sends only when syncAutoCommit has marked the session dirty, and waits for a reply only on
    * non-remote sessions. The flag is cleared even when the stream was no longer readable and
    * nothing was sent.
    */
   protected void sendAutoCommit(boolean value) throws SQLException {
      try {
         if (this.dirty) {
            if (this.isReadable()) {
               this.output.writeTag(13);
               this.output.writeBoolean(value);
               this.output.flush();
               if (!this.remote) {
                  this.readResponse(13);
               }
            }

            this.dirty = false;
         }

      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      }
   }

   /**
    * Same gating as sendAutoCommit, but tag 14 always waits for its reply.
    */
   protected void sendRollback() throws SQLException {
      try {
         if (this.dirty) {
            if (this.isReadable()) {
               this.output.writeTag(14);
               this.output.flush();
               this.readResponse(14);
            }

            this.dirty = false;
         }

      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      }
   }

   /**
    * Writes tag 15 only while a readResponse is in progress. The check runs under readLock, so the
    * flag cannot change between the test and the write.
    */
   protected void sendSync() throws SQLException {
      try {
         LockScope scope = this.readLock.acquire();
         Throwable failure = null;

         try {
            if (this.reading) {
               this.output.writeTag(15);
               this.output.flush();
            }
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            if (scope != null) {
               if (failure != null) {
                  try {
                     scope.close();
                  } catch (Throwable suppressed) {
                     failure.addSuppressed(suppressed);
                  }
               } else {
                  scope.close();
               }
            }

         }

      } catch (IOException e) {
         throw Diagnostics.toSQLException(e);
      }
   }

   protected void close() throws SQLException {
      if (!this.isClosed()) {
         try {
            try {
               if (this.local && this.isReadable()) {
                  this.output.writeTag(16);
                  this.output.flush();
                  this.readResponse(16);
               }
            } finally {
               this.statementCache.clear();
               this.input.close();
               this.output.close();
               this.input = null;
               this.output = null;
               if (this.socket != null) {
                  this.socket.close();
                  this.socket = null;
               }

            }
         } catch (IOException e) {
            throw Diagnostics.toSQLException(e);
         }

      }
   }

   protected boolean isClosed() {
      return this.input == null;
   }

   /**
    * True for sessions without a keep-alive stream. For socket sessions it turns false once that
    * stream is closed, which is what triggers reconnectIfNeeded.
    */
   protected boolean isReadable() {
      return this.socketOut == null || !this.socketOut.isClosed();
   }

   /**
    * A remote session that is open but whose stream has closed is rebuilt. Queued and cached
    * statements are dropped, dirty is reset, and connect logs in again under a new session number.
    */
   private void reconnectIfNeeded() {
      if (this.remote && !this.isClosed() && !this.isReadable()) {
         LockScope scope = this.lock.acquire();
         Throwable failure = null;

         try {
            this.pending.clear();
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            if (scope != null) {
               if (failure != null) {
                  try {
                     scope.close();
                  } catch (Throwable suppressed) {
                     failure.addSuppressed(suppressed);
                  }
               } else {
                  scope.close();
               }
            }

         }

         this.statementCache.clear();
         this.dirty = false;
         this.connect();
      }

   }

   protected DataReader getInput() {
      this.reconnectIfNeeded();
      return this.input;
   }

   protected DataWriter getOutput() {
      this.reconnectIfNeeded();
      return this.output;
   }

   protected String getUrl() {
      return this.url;
   }

   protected String getUser() {
      return this.user;
   }

   protected SqlParser getParser() {
      return this.parser;
   }

   protected void setAutoCommit(boolean value) {
      this.autoCommit = value;
   }

   protected boolean isAutoCommit() {
      return this.autoCommit;
   }

   /**
    * Returns the auto-commit setting for the request being written and marks the session dirty
    * when it is off, so a later sendAutoCommit or sendRollback has work to do.
    */
   protected boolean syncAutoCommit() {
      this.dirty = !this.autoCommit;
      return this.autoCommit;
   }

   protected boolean isRemote() {
      return this.remote;
   }

   /**
    * The backend is held weakly. Once it has been collected, or for socket sessions where the
    * reference is null, access is denied.
    */
   protected SessionBackend getBackend() throws SQLException {
      SessionBackend store;
      if (this.backendRef != null && (store = (SessionBackend)this.backendRef.get()) != null) {
         return store;
      } else {
         throw new SQLException("Acceso denegado.");
      }
   }

   protected final boolean isBackendAlive() {
      return this.backendRef != null && this.backendRef.get() != null;
   }

   /**
    * The text is placed at the head of the next server error read by readResponse.
    */
   protected void setWarning(String text) {
      this.warning = text;
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
