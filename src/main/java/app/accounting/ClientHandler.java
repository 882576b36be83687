/*
 * Serves one connection to the accounting database server, either a socket accepted by
 * MonitorServer or an in-process caller. For sockets, run reads a 4-byte header (a magic short
 * 3028, then a protocol version short) and a command byte, then branches to a database session,
 * the local monitor console or host registration. Session traffic is a loop of one-byte opcodes
 * handled by processOperation, which replies on the DataWriter and rolls the session back on
 * DbException. While a statement runs, a background task on the server executor may read the next
 * opcode early so that a client disconnect can cancel the work. pendingTask, abortRequested and
 * lastActivity carry that state, guarded by the per-handler lock.
 */
package app.accounting;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import lib.util.Diagnostics;
import lib.util.Guard;
import lib.util.Mutex;
import lib.util.RepeatingTask;

class ClientHandler implements Runnable, PageAction {
   /**
    * Null for in-process handlers; set to null when a socket handler finishes or hands off a
    * registration.
    */
   private Socket socket;
   private final boolean serverSide;
   /**
    * Open database session. It is null before login, after a disconnect and after cleanup, and a
    * null session ends the operation loops.
    */
   DatabaseSession session;
   /**
    * Key into server.connectionCounts. It has the form database;user;mark host, where mark is two
    * spaces for an unencrypted socket and "* " otherwise. In process it is database;user;  local.
    */
   private String connectionInfo;
   /**
    * The socket's reader. readOperation and the close and transaction handlers compare against it
    * to tell socket traffic from other readers.
    */
   private DataReader currentRequest;
   /**
    * A DbException from a close or transaction-flag request on the socket, which sends no reply.
    * checkPending throws it on the next statement, and sendError clears it once it has been
    * reported.
    */
   private DbException pendingError;
   /**
    * Background read of the next opcode, started by scheduleRead; readOperation waits on it and
    * then clears it.
    */
   private Future pendingTask;
   /**
    * Set on the executor thread when the background read sees 15 or 16, hence volatile. It makes
    * checkInterrupted report true and checkPending throw.
    */
   private volatile boolean abortRequested;
   /**
    * Time in milliseconds of the last opcode read from the socket; scheduleRead waits until 5000
    * ms have passed since it before reading ahead.
    */
   private long lastActivity;
   private RepeatingTask timer;
   /**
    * Per-handler lock that serialises readOperation with checkInterrupted, so the read-ahead task
    * is started and consumed under one owner.
    */
   private final Mutex lock;
   final MonitorServer server;

   /**
    * In-process handler with no socket or thread. The session is opened and counted at once and is
    * then driven through run(DataReader, DataWriter).
    */
   ClientHandler(MonitorServer server, String database, String user) throws IOException {
      this.server = server;
      this.abortRequested = false;
      this.lastActivity = 0L;
      this.lock = new Mutex();
      this.serverSide = false;
      this.connectionInfo = database + ";" + user + ";  local";
      this.session = server.openSession(database, user, this, null, "local");
      this.registerSession(1, this.session, this.connectionInfo);
   }

   /**
    * Socket handler. The 3000 ms read timeout bounds the header and login phase, and run is
    * started on the server executor.
    */
   ClientHandler(MonitorServer server, Socket socket) throws SocketException {
      this.server = server;
      this.abortRequested = false;
      this.lastActivity = 0L;
      this.lock = new Mutex();
      socket.setSoTimeout(3000);
      this.socket = socket;
      this.serverSide = true;
      server.executor.execute(this);
   }

   /**
    * Adds delta (+1 or -1) to the count for info in server.connectionCounts under the server lock,
    * dropping the entry when the count reaches zero. It then passes the change to adjustConnection
    * and activeCount and refreshes the display. For example, a count of 2 with delta -1 becomes 1,
    * and a count of 1 with delta -1 removes the key. The delta is also handed to the session
    * through addTrigger, together with reportBlockedHost.
    */
   private void registerSession(int delta, DatabaseSession targetSession, String info) {
      targetSession.addTrigger(delta, this::reportBlockedHost);
      Guard guard = this.server.lock.acquire();
      Throwable failure = null;

      try {
         Integer count = (Integer)this.server.connectionCounts.get(info);
         if (count == null) {
            // Only a positive delta may create a key; a -1 for an unknown key would mean
            // unbalanced calls.
            assert delta > 0;

            this.server.connectionCounts.put(info, delta);
         } else {
            Integer newCount = count + delta;
            assert newCount >= 0;

            if (newCount == 0) {
               this.server.connectionCounts.remove(info);
            } else {
               this.server.connectionCounts.put(info, newCount);
            }
         }

         this.server.adjustConnection(delta, info);
         this.server.activeCount += delta;
         this.server.refreshDisplay();
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         // Releases the server lock whether or not the body threw; a failure from close is
         // attached as suppressed instead of hiding the original exception.
         if (guard != null) {
            if (failure != null) {
               try {
                  guard.close();
               } catch (Throwable e) {
                  failure.addSuppressed(e);
               }
            } else {
               guard.close();
            }
         }

      }

   }

   /**
    * Socket entry point on an executor thread. It validates the header and picks the branch.
    * Whatever happens, it then tears down the timer, the monitor output, the streams, the socket
    * and the session.
    */
   @Override
   public void run() {
      assert this.serverSide;

      DataReader reader = null;
      StreamDataWriter writer = null;

      try {
         byte[] header = new byte[4];

         OutputStream outputStream;
         InputStream inputStream;
         try {
            outputStream = this.socket.getOutputStream();
            inputStream = this.socket.getInputStream();
            // One read must yield all 4 header bytes; a short or failed read counts as a failed
            // attempt from this host.
            if (inputStream.read(header) != header.length) {
               throw new IOException();
            }
         } catch (IOException e) {
            this.reportBlockedHost();
            System.out.println("Error leyendo cabecera");
            return;
         }

         ByteArrayInputStream byteStream = new ByteArrayInputStream(header);
         DataInputStream headerStream = new DataInputStream(byteStream);
         // The first short must be the magic value 3028; anything else is logged and recorded as a
         // failed attempt.
         if (headerStream.readShort() != 3028) {
            this.reportBlockedHost();
            System.out.println("Número mágico erróneo");
            return;
         }

         short protocolVersion = headerStream.readShort();
         reader = new StreamDataReader(SocketStreams.wrapInput(this.socket, inputStream));
         writer = new StreamDataWriter(SocketStreams.wrapOutput(this.socket, outputStream));
         // Remembered so that readOperation knows which reader is the live socket.
         this.currentRequest = reader;
         int command = reader.readUnsignedByte();
         // Command 23 asks for a client update before login, and it must be followed by the
         // session command 1.
         boolean updateRequested = command == 23;
         if (updateRequested) {
            assert this.serverSide;

            command = reader.readUnsignedByte();
            assert command == 1;
         }

         // 1 opens a database session, 17 attaches the local monitor and 28 registers a host; any
         // other byte is recorded as a failed attempt.
         switch(command) {
         case 1:
            this.handleSession(reader, writer, updateRequested, protocolVersion);
            break;
         case 17:
            this.serveMonitor(reader, writer);
            break;
         case 28:
            this.handleRegistration(reader, writer);
            break;
         default:
            this.reportBlockedHost();
            System.out.println("Dato inesperado");
         }
      } catch (AssertionError | LinkageError | Exception e) {
         this.sendError(writer, e);
      } finally {
         try {
            // Clears any interrupt left on this executor thread before the cleanup calls.
            Thread.interrupted();
            if (this.timer != null) {
               this.timer.cancel();
               this.timer = null;
            }

            Guard guard = this.server.lock.acquire();
            Throwable failure = null;

            try {
               // Detaches the monitor output only if it is still this handler's writer, so a
               // monitor that took over stays attached.
               if (this.server.currentOutput == writer) {
                  this.server.currentOutput = null;
               }
            } catch (Throwable e) {
               failure = e;
               throw e;
            } finally {
               if (guard != null) {
                  if (failure != null) {
                     try {
                        guard.close();
                     } catch (Throwable e) {
                        failure.addSuppressed(e);
                     }
                  } else {
                     guard.close();
                  }
               }

            }

            // Each close is attempted on its own and its failure ignored, so one failing resource
            // does not stop the rest.
            this.closeQuietly(reader);
            this.closeQuietly(writer);
            this.closeQuietly(this.socket);
            this.socket = null;
            this.pendingTask = null;
            // Releases the session unless handleDisconnect has already done so and cleared the
            // field.
            if (this.session != null) {
               this.server.releaseSession(this.session);
               this.session = null;
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Canal en proceso (y canal JDBC de la sesión): atiende en el hilo del llamador todas las
    * peticiones que hay en reader.
    */
   @Override
   public void run(DataReader reader, DataWriter writer) throws IOException {
      // Handles at least one request, then continues while the session stays open and reader has
      // bytes left; a disconnect ends the loop by clearing session.
      do {
         this.processOperation(reader, writer);
      } while (this.session != null && reader.hasRemaining());
   }

   /**
    * Closes a resource that may be null and discards any Exception or AssertionError.
    */
   private void closeQuietly(AutoCloseable closeable) {
      try {
         if (closeable != null) {
            closeable.close();
         }
      } catch (AssertionError | Exception e) {
      }

   }

   /**
    * Records a failed or malformed attempt against the peer's address in hostReporter; does
    * nothing in process, where there is no socket.
    */
   private void reportBlockedHost() {
      if (this.serverSide) {
         String hostAddress = this.socket.getInetAddress().getHostAddress();
         this.server.hostReporter.recordAttempt(hostAddress);
      }

   }

   /**
    * Monitor console connection, accepted only from loopback or when the address is null; other
    * hosts get no reply. The first monitor takes server.currentOutput directly, and a later one
    * must send byte 22 to replace it, otherwise it is dropped. The new monitor receives tag 17 and
    * a replay of every connection count. The handler then serves monitor commands until the server
    * has no active sessions and activeCount is zero.
    */
   private void serveMonitor(DataReader reader, DataWriter writer) throws IOException {
      InetAddress address = this.socket.getInetAddress();
      if (address == null || address.isLoopbackAddress()) {
         Guard guard = this.server.lock.acquire();
         Throwable failure = null;

         try {
            if (this.server.currentOutput == null) {
               this.server.currentOutput = writer;
            } else {
               if (reader.readUnsignedByte() != 22) {
                  return;
               }

               this.server.setCurrentOutput(writer);
            }

            this.server.currentOutput.writeTag(17);
            this.server.adjustActiveCount(1);
            // Replays each current connection entry through adjustConnection, so the new monitor
            // starts with the full list.
            Iterator iterator = this.server.connectionCounts.entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               this.server.adjustConnection((Integer)entry.getValue(), (String)entry.getKey());
            }

            this.server.currentOutput.flush();
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            if (guard != null) {
               if (failure != null) {
                  try {
                     guard.close();
                  } catch (Throwable e) {
                     failure.addSuppressed(e);
                  }
               } else {
                  guard.close();
               }
            }

         }

         // Monitor commands can be far apart, so the header-phase read timeout is removed.
         this.socket.setSoTimeout(0);
         this.startMonitorTimer();

         // 18 shuts the server down and 19 sets the write-cache flag passed to
         // PagedFile.setSyncDisabled. 22 detaches the monitor output, 24 schedules a backup, 25
         // schedules one and runs it at once, and 26 requests garbage collection. Any other byte
         // is logged.
         while(this.server.hasActiveSessions() || this.server.activeCount > 0) {
            switch(reader.readUnsignedByte()) {
            case 18:
               this.server.shutdown();
               break;
            case 19:
               boolean writeCache = reader.readBoolean();
               System.out.println("Caché de escritura: " + writeCache);
               PagedFile.setSyncDisabled(writeCache);
               break;
            case 20:
            case 21:
            case 23:
            default:
               System.out.println("Petición errónea del monitor.");
               break;
            case 22:
               this.server.setCurrentOutput(null);
               break;
            case 24:
               BackupScheduler.schedule(this.server.backupTask, this.server.finishTask);
               break;
            case 25:
               BackupScheduler.schedule(this.server.backupTask, this.server.finishTask);
               BackupScheduler.runNow(this.server.backupTask, this.server.finishTask);
               break;
            case 26:
               System.out.println("Memory GC...");
               System.gc();
            }
         }

      }
   }

   /**
    * Host registration, accepted over an encrypted socket only; a plain socket is recorded as a
    * failed attempt. The two ints are acknowledged with tag 28, and the connection is closed
    * before registrar.register runs. The active count is lowered for that call and raised again,
    * with startMonitoring, only if registration succeeds; failures go to LocalErrorLog.
    */
   private void handleRegistration(DataReader reader, DataWriter writer) throws IOException {
      if (SocketStreams.isUnencrypted(this.socket)) {
         this.reportBlockedHost();
         System.out.println("No hay certificado.");
      } else {
         String hostAddress = this.socket.getInetAddress().getHostAddress();
         int first = reader.readInt();
         int second = reader.readInt();
         writer.writeTag(28);
         writer.flush();
         reader.close();
         writer.close();
         this.socket.close();
         // With socket null, run's cleanup has nothing left to close.
         this.socket = null;
         this.server.adjustActiveCount(-1);

         try {
            this.server.registrar.register(hostAddress, first, second);
            this.server.adjustActiveCount(1);
            this.server.startMonitoring();
         } catch (AssertionError | Exception e) {
            LocalErrorLog.reportError(e);
         }

      }
   }

   /**
    * Login and session loop. It reads the database and user, both upper-cased, and the password,
    * opens and verifies the session, optionally streams a client update, and then requires
    * protocol version 15. The session is counted while tag 1 and server.version are sent and
    * opcodes are served until hasPendingWork turns false. The finally block always takes the count
    * back.
    */
   private void handleSession(DataReader reader, DataWriter writer, boolean updateRequested, int protocolVersion) throws IOException {
      boolean opened = false;

      try {
         String database = reader.readString().toUpperCase();
         String user = reader.readString().toUpperCase();
         String password = reader.readString();
         this.openConnection(database, user, password);
         this.session.verifyPassword(this.serverSide, password);
         opened = true;
      } finally {
         // Any failure during login is recorded against the host before the exception propagates
         // to run.
         if (!opened) {
            this.reportBlockedHost();
         }

      }

      if (this.serverSide) {
         // After login, the read timeout grows to 60000 ms between requests.
         this.socket.setSoTimeout(60000);
      }

      if (updateRequested) {
         // The update is streamed before the version check, so a client whose protocol version is
         // refused can still receive it.
         UpdateManager.streamJarUpdate(reader, writer, protocolVersion);
      }

      if (protocolVersion != 15) {
         throw new IOException("Versión errónea del protocolo");
      } else {
         DatabaseSession activeSession = this.session;
         this.registerSession(1, activeSession, this.connectionInfo);

         try {
            writer.writeTag(1);
            writer.writeInt(this.server.version);
            writer.flush();

            while(this.hasPendingWork()) {
               this.processOperation(reader, writer);
            }
         } finally {
            this.registerSession(-1, activeSession, this.connectionInfo);
         }

      }
   }

   /**
    * True while the server still has active sessions and this session can read. It ends both the
    * socket loop and the background read.
    */
   private boolean hasPendingWork() {
      return this.server.hasActiveSessions() && this.session.canRead();
   }

   /**
    * Returns the next opcode. For the socket reader it first takes any opcode already read by
    * pendingTask, waiting for it and turning interrupts or task failures into IOException, and
    * then stamps lastActivity. For any other reader it may start a socket read-ahead through
    * scheduleRead before reading from that reader.
    */
   private int readOperation(DataReader reader) throws IOException {
      Guard guard = this.lock.acquire();
      Throwable failure = null;

      try {
         int operation;
         if (reader == this.currentRequest) {
            Integer prefetched = null;
            if (this.pendingTask != null) {
               try {
                  prefetched = (Integer)this.pendingTask.get();
               } catch (InterruptedException e) {
                  throw Diagnostics.toIOException(e);
               } catch (ExecutionException e) {
                  throw Diagnostics.toIOException(e.getCause());
               } finally {
                  // Cleared even on failure, so the next call does not wait on a finished task
                  // again.
                  this.pendingTask = null;
               }
            }

            // The read-ahead returns 15 when it read nothing, so the real opcode then comes from
            // the stream.
            if (prefetched == null) {
               operation = reader.readUnsignedByte();
            } else {
               // 15 is a no-op marker; skip it
               for(operation = prefetched; operation == 15; operation = reader.readUnsignedByte()) {
               }
            }

            this.lastActivity = System.currentTimeMillis();
         } else {
            this.scheduleRead();
            operation = reader.readUnsignedByte();
         }

         return operation;
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         if (guard != null) {
            if (failure != null) {
               try {
                  guard.close();
               } catch (Throwable e) {
                  failure.addSuppressed(e);
               }
            } else {
               guard.close();
            }
         }

      }
   }

   /**
    * Reads and runs one opcode. The session's journal size and pending count are saved first, so a
    * DbException can undo just this operation. If the request was marked as ending the
    * transaction, or a cancel was seen, everything is rolled back and the abort flag cleared
    * instead. The error is sent as a reply and the loop continues, while other exceptions
    * propagate.
    */
   private void processOperation(DataReader reader, DataWriter writer) throws IOException {
      if (this.session == null) {
         throw new EOFException();
      } else {
         boolean endsTransaction = false;
         int savedJournalSize = this.session.journalSize();
         int savedPendingCount = this.session.pendingCount();

         try {
            int operation = this.readOperation(reader);
            // 66, 67 and 70 are the non-JDBC forms of 2, 3 and 6: they skip the JDBC access check
            // and reply with their own tag. 0 runs an auto checkpoint, 15 does nothing and 27
            // discards a counted run of bytes. Unlisted codes are protocol errors.
            switch(operation) {
            case 0:
               this.session.tryAutoCheckpoint();
               break;
            case 1:
            case 4:
            case 7:
            case 10:
            case 11:
            case 12:
            default:
               throw new IOException("Error en protocolo: " + operation);
            case 2:
               endsTransaction = reader.readBoolean();
               this.handleQuery(reader, writer, true);
               break;
            case 3:
               endsTransaction = reader.readBoolean();
               this.handleUpdate(reader, writer, true);
               break;
            case 5:
               this.handleClose(reader, writer);
               break;
            case 6:
               endsTransaction = reader.readBoolean();
               this.handleCall(reader, writer, true);
               break;
            case 8:
               endsTransaction = reader.readBoolean();
               this.handleCommit(reader, writer);
               break;
            case 9:
               this.sendAck(writer);
               break;
            case 13:
               this.handleTransaction(reader, writer);
               break;
            case 14:
               this.commitTransaction(writer);
               break;
            case 15:
               break;
            case 16:
               this.handleDisconnect(writer);
               break;
            case 27:
               // Skips reader.readInt() bytes; for example, a count of 3 followed by three bytes
               // consumes all four items. A zero or negative count skips nothing.
               for(int remaining = reader.readInt(); remaining > 0; --remaining) {
                  reader.readUnsignedByte();
               }
               break;
            case 66:
               endsTransaction = reader.readBoolean();
               this.handleQuery(reader, writer, false);
               break;
            case 67:
               endsTransaction = reader.readBoolean();
               this.handleUpdate(reader, writer, false);
               break;
            case 70:
               endsTransaction = reader.readBoolean();
               this.handleCall(reader, writer, false);
            }

            // Reached only on success: a flagged request ends its transaction with
            // resetTransaction(false).
            if (endsTransaction) {
               this.session.resetTransaction(false);
            }

         } catch (DbException e) {
            if (!endsTransaction && !this.abortRequested) {
               this.session.rollbackTo(savedJournalSize, savedPendingCount);
            } else {
               this.abortRequested = false;
               this.session.rollbackAll();
            }

            this.sendError(writer, e);
         }
      }
   }

   /**
    * Starts one background read of the next socket opcode when the socket is open, no read is in
    * flight and at least 5000 ms have passed since the last opcode (for example, lastActivity 1000
    * and now 6000). The task skips 0 bytes and yields 15 when there is no pending work or the read
    * fails. It sets abortRequested on 15 or 16, so a client disconnect or a failed read makes
    * checkInterrupted and checkPending report a cancel.
    */
   private void scheduleRead() {
      if (this.socket != null && this.pendingTask == null && System.currentTimeMillis() - this.lastActivity >= 5000L) {
         this.pendingTask = this.server.executor.submit(() -> {
            int operation;
            do {
               operation = 15;

               try {
                  if (this.hasPendingWork()) {
                     operation = this.currentRequest.readUnsignedByte();
                  }
               } catch (Exception e) {
               }
            } while(operation == 0);

            if (operation == 15 || operation == 16) {
               this.abortRequested = true;
            }

            return operation;
         });
      }
   }

   /**
    * Sends an error reply: tag 10 and the message, then the stack trace as a short count. Each
    * frame follows as class, method, file name (empty when unknown) and line as a short. Write
    * failures are swallowed.
    */
   private void sendError(DataWriter writer, Throwable error) {
      // Once reported, a stored pending error must not be thrown again by checkPending.
      if (this.pendingError == error) {
         this.pendingError = null;
      }

      String message = error.getMessage();
      if (message == null) {
         message = "";
      }

      // Unless the message already carries the #StackTrace# marker, it is extended with the
      // marker, a line naming the session when that line is absent, and a DbException's detail.
      // For example, message X in session ABC without detail becomes X, newline, #StackTrace#,
      // newline, Base de Datos: ABC, newline.
      if (!message.contains("#StackTrace#")) {
         StringBuilder builder = new StringBuilder();
         builder.append(message);
         boolean needsMarker = true;
         if (this.session != null) {
            String databaseLine = "Base de Datos: " + this.session.getName();
            if (!message.contains(databaseLine)) {
               if (builder.length() > 0) {
                  builder.append('\n');
               }

               builder.append("#StackTrace#");
               builder.append("\n" + databaseLine + "\n");
               needsMarker = false;
            }
         }

         if (error instanceof DbException) {
            String detail = ((DbException)error).getDetail();
            if (detail != null) {
               if (builder.length() > 0) {
                  builder.append('\n');
               }

               // The marker is added only once: here, if the database line did not already add it.
               if (needsMarker) {
                  builder.append("#StackTrace#\n");
               }

               builder.append(detail + "\n");
            }
         }

         message = builder.toString();
      }

      try {
         writer.writeTag(10);
         writer.writeString(message);
         StackTraceElement[] stackTrace = error.getStackTrace();
         writer.writeShort(stackTrace.length);

         for(StackTraceElement element : stackTrace) {
            writer.writeString(element.getClassName());
            writer.writeString(element.getMethodName());
            String fileName = element.getFileName();
            writer.writeString(fileName == null ? "" : fileName);
            writer.writeShort(element.getLineNumber());
         }

         writer.flush();
      } catch (Exception e) {
      }

   }

   /**
    * Runs the host address and key checks before the database name is validated. It then builds
    * connectionInfo with the encryption mark and opens the session, passing checkInterrupted to
    * openSession.
    */
   private void openConnection(String database, String user, String password) throws IOException {
      assert this.serverSide;

      InetAddress address = this.socket.getInetAddress();
      String hostAddress = address.getHostAddress();
      this.server.hostReporter.checkAddress(address);
      this.server.hostReporter.checkKey(address, user, password);
      String securityMark = SocketStreams.isUnencrypted(this.socket) ? "  " : "* ";

      DatabasePaths.validateName(database);
      this.connectionInfo = database + ";" + user + ";" + securityMark + hostAddress;
      this.session = this.server.openSession(database, user, this, this::checkInterrupted, hostAddress);
   }

   /**
    * Under the handler lock, may start a socket read-ahead, and answers true once there is no
    * pending work or a cancel has been seen.
    */
   private boolean checkInterrupted() {
      Guard guard = this.lock.acquire();
      Throwable failure = null;

      boolean interrupted;
      try {
         this.scheduleRead();
         interrupted = !this.hasPendingWork() || this.abortRequested;
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         if (guard != null) {
            if (failure != null) {
               try {
                  guard.close();
               } catch (Throwable e) {
                  failure.addSuppressed(e);
               }
            } else {
               guard.close();
            }
         }

      }

      return interrupted;
   }

   /**
    * Registers a new statement from reader, applies the fetch size and metadata flag, and executes
    * it. It replies with tag 2 (or 66), the statement id, the result and, when the result is -1,
    * the rows of its cursor. If execution or the pending check fails, the new statement is closed
    * again.
    */
   private void handleQuery(DataReader reader, DataWriter writer, boolean jdbcRequest) throws IOException {
      this.checkRemoteAccess(reader, jdbcRequest);

      int statementId = this.session.addStatement(reader);
      StatementRunner statement = this.session.getStatement(statementId);
      statement.setFetchSize(reader.readShort());
      boolean sendMetadata = reader.readBoolean();
      boolean failed = true;

      int result;
      try {
         result = statement.execute(reader, writer);

         assert result >= -1;

         this.checkPending();
         failed = false;
      } finally {
         if (failed) {
            this.session.closeStatement(statementId);
         }

      }

      BaseStream cursor = null;
      // A result of -1 means the statement produced a cursor, which is rewound before its rows are
      // written.
      if (result == -1) {
         cursor = statement.currentCursor();
         cursor.reset();
      }

      writer.writeTag(jdbcRequest ? 2 : 66);
      writer.writeInt(statementId);
      writer.writeInt(result);
      this.sendResult(reader, writer, cursor, sendMetadata);
      writer.flush();
   }

   /**
    * Same flow as handleQuery, but for a batch statement, replying with tag 3 or 67.
    */
   private void handleUpdate(DataReader reader, DataWriter writer, boolean jdbcRequest) throws IOException {
      this.checkRemoteAccess(reader, jdbcRequest);

      int statementId = this.session.addBatchStatement(reader);
      BatchStatement statement = (BatchStatement)this.session.getStatement(statementId);
      statement.setFetchSize(reader.readShort());
      boolean sendMetadata = reader.readBoolean();
      boolean failed = true;

      int result;
      try {
         result = statement.execute(reader, writer);

         assert result >= -1;

         this.checkPending();
         failed = false;
      } finally {
         if (failed) {
            this.session.closeStatement(statementId);
         }

      }

      BaseStream cursor = null;
      if (result == -1) {
         cursor = statement.currentCursor();
         cursor.reset();
      }

      writer.writeTag(jdbcRequest ? 3 : 67);
      writer.writeInt(statementId);
      writer.writeInt(result);
      this.sendResult(reader, writer, cursor, sendMetadata);
      writer.flush();
   }

   /**
    * On the socket, closing a statement gets no reply: a DbException is kept in pendingError and
    * surfaces on the next checkPending. Other readers get tag 5 or the exception.
    */
   private void handleClose(DataReader reader, DataWriter writer) throws IOException {
      boolean prefetched = this.serverSide && reader == this.currentRequest;

      try {
         this.session.closeStatement(reader.readInt());
         if (!prefetched) {
            writer.writeTag(5);
            writer.flush();
         }

      } catch (DbException e) {
         if (!prefetched) {
            throw e;
         } else {
            this.pendingError = e;
         }
      }
   }

   /**
    * Runs an already registered statement by id and replies with tag 6 or 70, the result and any
    * cursor rows. Unlike the two handlers above, it sends no statement id and does not close the
    * statement on failure.
    */
   private void handleCall(DataReader reader, DataWriter writer, boolean jdbcRequest) throws IOException {
      this.checkRemoteAccess(reader, jdbcRequest);

      StatementRunner statement = this.session.getStatement(reader.readInt());
      statement.setFetchSize(reader.readShort());
      boolean sendMetadata = reader.readBoolean();
      int result = statement.execute(reader, writer);

      assert result >= -1;

      this.checkPending();
      BaseStream cursor = null;
      if (result == -1) {
         cursor = statement.currentCursor();
         cursor.reset();
      }

      writer.writeTag(jdbcRequest ? 6 : 70);
      writer.writeInt(result);
      this.sendResult(reader, writer, cursor, sendMetadata);
      writer.flush();
   }

   /**
    * Writes nothing when there is no cursor. Otherwise it writes whether column metadata follows,
    * sending it when asked or when a ProcedureRowScan reports that its types changed, and then the
    * rows.
    */
   private void sendResult(DataReader reader, DataWriter writer, BaseStream cursor, boolean sendMetadata) throws IOException {
      if (cursor != null) {
         if (!sendMetadata) {
            sendMetadata = cursor instanceof ProcedureRowScan && ((ProcedureRowScan)cursor).isTypeChanged();
         }

         writer.writeBoolean(sendMetadata);
         if (sendMetadata) {
            cursor.writeHeader(writer);
         }

         cursor.writeRows(reader, writer);
      }
   }

   /**
    * Sends further rows from a statement's current cursor with a new fetch size and no tag; the
    * cursor is reset before writing.
    */
   private void handleCommit(DataReader reader, DataWriter writer) throws IOException {
      StatementRunner statement = this.session.getStatement(reader.readInt());
      statement.setFetchSize(reader.readShort());
      BaseStream cursor = statement.currentCursor();
      cursor.reset();
      this.checkPending();
      cursor.writeRows(reader, writer);
      writer.flush();
   }

   private void checkRemoteAccess(DataReader reader, boolean jdbcRequest) throws IOException {
      // JDBC-style requests (the jdbcRequest variants) over a socket stream are refused unless the
      // database enables JDBC access.
      if (jdbcRequest && !this.session.isJdbcEnabled() && reader instanceof StreamDataReader) {
         throw new IOException("Acceso por JDBC no permitido");
      }
   }

   private void sendAck(DataWriter writer) throws IOException {
      writer.writeTag(9);
      writer.flush();
   }

   /**
    * Applies the transaction flag to the session unless a cancel is pending. On the socket no tag
    * 13 reply is sent, and a DbException waits in pendingError.
    */
   private void handleTransaction(DataReader reader, DataWriter writer) throws IOException {
      boolean prefetched = this.serverSide && reader == this.currentRequest;

      try {
         if (this.abortRequested) {
            throw new TransactionCancelledException();
         }

         boolean flag = reader.readBoolean();
         this.session.resetTransaction(flag);
         if (!prefetched) {
            writer.writeTag(13);
            writer.flush();
         }
      } catch (DbException e) {
         if (!prefetched) {
            throw e;
         } else {
            this.pendingError = e;
         }
      }
   }

   /**
    * Throws any pending error or cancel, then calls session.rollbackAll and acknowledges with tag
    * 14.
    */
   private void commitTransaction(DataWriter writer) throws IOException {
      this.checkPending();
      this.session.rollbackAll();
      writer.writeTag(14);
      writer.flush();
   }

   /**
    * Throws the stored DbException first, otherwise a TransactionCancelledException if an abort
    * was requested. It runs before results are written, so a failed or cancelled step yields an
    * error reply instead.
    */
   private void checkPending() {
      if (this.pendingError != null) {
         throw this.pendingError;
      } else if (this.abortRequested) {
         throw new TransactionCancelledException();
      }
   }

   /**
    * Clears session before releasing it, so the loops and run's cleanup see no session. Socket
    * handlers are uncounted in handleSession's finally, so only in-process handlers take their
    * count back here.
    */
   private void handleDisconnect(DataWriter writer) throws IOException {
      DatabaseSession closingSession = this.session;
      this.session = null;

      try {
         this.server.releaseSession(closingSession);
         writer.writeTag(16);
         writer.flush();
      } finally {
         if (!this.serverSide) {
            this.registerSession(-1, closingSession, this.connectionInfo);
         }

      }

   }

   /**
    * Every 2000 ms, starting now, stores free and total heap in MiB (for example, 268435456 bytes
    * gives 256). It raises peakMemoryMb to the total when the total is higher, and refreshes the
    * display under the server lock.
    */
   private void startMonitorTimer() {
      this.timer = RepeatingTask.schedule(0L, 2000L, () -> {
         Runtime runtime = Runtime.getRuntime();
         this.server.freeMemoryMb = (int)(runtime.freeMemory() / 1048576L);
         this.server.totalMemoryMb = (int)(runtime.totalMemory() / 1048576L);
         if (this.server.peakMemoryMb < this.server.totalMemoryMb) {
            this.server.peakMemoryMb = this.server.totalMemoryMb;
         }

         Guard guard = this.server.lock.acquire();
         Throwable failure = null;

         try {
            this.server.refreshDisplay();
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            if (guard != null) {
               if (failure != null) {
                  try {
                     guard.close();
                  } catch (Throwable e) {
                     failure.addSuppressed(e);
                  }
               } else {
                  guard.close();
               }
            }

         }

      });
   }
}
