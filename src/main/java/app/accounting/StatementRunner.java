/*
 * Runs one client statement at a time: the decoded token array is dispatched on its first token,
 * and often its second, to a handler that returns a result code. Commands that need closing are
 * kept in cursor and result streams in current; each new statement closes both first. Codes are
 * the command's Integer result for INSERT, UPDATE and DELETE FROM, 0 for statements without
 * results, 1 or 0 for CHECKPOINT, and -1 when current holds a stream to read through
 * currentCursor, which applies fetchSize as its level.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import lib.util.XArray;

public class StatementRunner implements AutoCloseable {

   protected final WeakReference sessionRef;
   /**
    * Fixed at construction from st.isNull() and passed to every command and stream built here.
    */
   protected final boolean autoCommit;
   protected Command cursor;
   protected BaseStream current;

   /**
    * Applied to the stream as its level; starts at 1 with autoCommit and 0 otherwise, which for a
    * BaseCursor means one row per batch and throttled batches respectively.
    */
   private int fetchSize;

   public StatementRunner(WeakReference sessionRef, DataReader st) {
      this.sessionRef = sessionRef;
      this.autoCommit = st.isNull();
      this.fetchSize = autoCommit ? 1 : 0;
   }

   protected final DatabaseSession getConnection() {
      return (DatabaseSession) sessionRef.get();
   }

   /**
    * True only after a CALL, until the next statement or close.
    */
   public final boolean isStreaming() {
      return cursor instanceof JdbcCall;
   }

   /**
    * Closes the stream before the command; any exception or AssertionError is logged rather than
    * thrown, and both fields are cleared even then.
    */
   @Override
   public final void close() {

      try {
         if (current != null)
            current.close();
         if (cursor != null)
            cursor.close();
      } catch (AssertionError | Exception e) {
         LocalErrorLog.reportError(e);
      } finally {
         cursor = null;
         current = null;
      }
   }

   protected final int executeStatements(DataReader st, DataWriter out,
         XArray array) throws IOException {

      // Releases the previous statement's command and stream before dispatching.
      close();

      Iterator i = array.iterator();

      // Dispatch on the first token; an unknown token throws StatementExecException.
      switch (((SqlToken) i.next()).getCode()) {
         case SqlToken.ALTER: return dispatchAlter(i);
         case SqlToken.CALL: return executeCall(st, out, i);
         case SqlToken.CHECKPOINT: return executeHasRows(i);
         case SqlToken.COMMENT: return executeTruncate(i);
         case SqlToken.COMMIT: return executeCommit(i);
         case SqlToken.CREATE: return dispatchCreate(i);
         case SqlToken.DELETE: return executeDrop(i);
         case SqlToken.DROP: return dispatchDrop(i);
         case SqlToken.GET: return executeFetch(i);
         case SqlToken.GRANT: return executeCreate(i);
         case SqlToken.INSERT: return executeJoin(i);
         case SqlToken.LOCK: return executeGrant(i);
         case SqlToken.REVOKE: return executeAlter(i);
         case SqlToken.ROLLBACK: return executeCheckpoint(i);
         case SqlToken.SELECT: return executeOpen(i);
         case SqlToken.SET: return executeControl(i);
         case SqlToken.UPDATE: return executeProcedure(i);
         default: throw new StatementExecException();
      }
   }

   /**
    * Reads the statement's token array from st, then dispatches it.
    */
   public int execute(DataReader st, DataWriter out) throws IOException {
      return executeStatements(st, out, ArrayCodec.readArray(st));
   }

   /**
    * CREATE: the second token selects the object kind and the remaining tokens go to its creator.
    */
   private int dispatchCreate(Iterator i)
      throws IOException {

      switch (((SqlToken) i.next()).getCode()) {
         case SqlToken.DATABASE:
            DatabaseCreator.createDatabaseCommand(getConnection(), i);
            return 0;
         case SqlToken.PROCEDURE:
            CreateProcedure.createProcedure(getConnection(), i);
            return 0;
         case SqlToken.TABLE:
            TableCommands.executeCreateTable(getConnection(), i);
            return 0;
         case SqlToken.USER:
            UserCommands.executeCreateUser(getConnection(), i);
            return 0;
         case SqlToken.VIEW:
            ViewCommands.executeCreateView(getConnection(), i);
            return 0;
         default: throw new StatementExecException();
      }
   }

   /**
    * DROP: same shape as CREATE, for the same five object kinds.
    */
   private int dispatchDrop(Iterator i)
      throws IOException {

      switch (((SqlToken) i.next()).getCode()) {
         case SqlToken.DATABASE:
            DropDatabaseCommand.execute(getConnection(), i);
            return 0;
         case SqlToken.PROCEDURE:
            DropProcedureCommand.execute(getConnection(), i);
            return 0;
         case SqlToken.TABLE:
            DropTableCommand.execute(getConnection(), i);
            return 0;
         case SqlToken.USER:
            DropUserCommand.execute(getConnection(), i);
            return 0;
         case SqlToken.VIEW:
            DropViewCommand.execute(getConnection(), i);
            return 0;
         default: throw new StatementExecException();
      }
   }

   /**
    * ALTER accepts PROCEDURE, TABLE or USER only.
    */
   private int dispatchAlter(Iterator i)
      throws IOException {

      SqlToken tk = (SqlToken) i.next();

      switch (tk.getCode()) {
         case SqlToken.PROCEDURE:
            AlterProcedure.alterProcedure(getConnection(), i);
            return 0;
         case SqlToken.TABLE:
            AlterTable.alterTable(getConnection(), i);
            return 0;
         case SqlToken.USER:
            AlterUser.alterUser(getConnection(), i);
            return 0;
         default: throw new StatementExecException();
      }
   }

   /**
    * INSERT: the command is kept in cursor so close releases it, and its Integer result is
    * returned.
    */
   private int executeJoin(Iterator i) throws IOException {
      cursor = new InsertCommand(sessionRef, autoCommit, i);
      return (Integer) cursor.execute(null, null, null);
   }

   /**
    * UPDATE, optionally followed by CASCADE, then the target name; the remaining tokens go to the
    * chosen command.
    */
   private int executeProcedure(Iterator i)
      throws IOException {

      boolean bypass = false;
      SqlToken token = (SqlToken) i.next();

      // CASCADE picks the cascade variant, and the next token must be a name (IDENTIFICE).
      if (token.getCode() == SqlToken.CASCADE) {
         bypass = true;
         token = (SqlToken) i.next();
      }

      if (token.getCode() != SqlToken.IDENTIFICE)
         throw new StatementExecException();

      cursor = bypass
         ? new CascadeUpdate(sessionRef, autoCommit, token.toString(), i)
         : new UpdateStatement(sessionRef, autoCommit, token.toString(), i);

      return (Integer) cursor.execute(null, null, null);
   }

   /**
    * DELETE: reads the kind token and the name before checking either. FROM name runs a
    * DeleteCommand; SAVEPOINT name, with nothing after it, releases that savepoint.
    */
   private int executeDrop(Iterator i)
      throws IOException {

      SqlToken typeToken = (SqlToken) i.next();
      SqlToken token = (SqlToken) i.next();
      String name = token.toString();

      if (token.getCode() != SqlToken.IDENTIFICE)
         throw new StatementExecException();

      switch (typeToken.getCode()) {
         case SqlToken.FROM:
            cursor = new DeleteCommand(sessionRef, autoCommit, name, i);
            return (Integer) cursor.execute(null, null, null);
         case SqlToken.SAVEPOINT:
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().releaseSavepoint(name);
            return 0;
         default:
            throw new StatementExecException();
      }
   }

   /**
    * SELECT: the parsed stream becomes current and -1 tells the caller to read it.
    */
   private int executeOpen(Iterator i) throws IOException {
      current = SelectParser.parse(sessionRef, autoCommit, i);
      return -1;
   }

   /**
    * CALL: the JdbcCall stays in cursor, which makes isStreaming true; returns 0 when it yields no
    * stream and -1 otherwise.
    */
   private int executeCall(DataReader st, DataWriter out, Iterator i)
      throws IOException {

      cursor = new JdbcCall(sessionRef, autoCommit, i);
      current = (BaseStream) cursor.execute(st, out, current);
      return current == null ? 0 : -1;
   }

   /**
    * GET DATABASE, PROCEDURE or TABLE builds a script stream into current and returns -1.
    */
   private int executeFetch(Iterator i) throws IOException {

      SqlToken tk = (SqlToken) i.next();

      switch (tk.getCode()) {
         case SqlToken.DATABASE: {
            current = TableScriptBuilder.build(getConnection(),
               autoCommit, i);
            break;
         }
         case SqlToken.PROCEDURE: {
            current = ProcedureScriptBuilder.build(getConnection(),
               autoCommit, i);
            break;
         }
         case SqlToken.TABLE: {
            current = TableScriptBuilder.buildTable(getConnection(),
               autoCommit, i);
            break;
         }
         default:
            throw new StatementExecException();
      }

      return -1;
   }

   /**
    * SET forms, each with no trailing tokens: CHECKPOINT MODE calls beginWrite, EXCLUSIVE MODE
    * beginExclusive, SHARED MODE endExclusive, and SAVEPOINT name creates that savepoint.
    */
   private int executeControl(Iterator i) throws IOException {

      SqlToken tk = (SqlToken) i.next();

      switch (tk.getCode()) {
         case SqlToken.CHECKPOINT: {
            if (((SqlToken) i.next()).getCode() != SqlToken.MODE)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().beginWrite();
            break;
         }
         case SqlToken.EXCLUSIVE: {
            if (((SqlToken) i.next()).getCode() != SqlToken.MODE)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().beginExclusive();
            break;
         }
         case SqlToken.SAVEPOINT: {
            SqlToken token = (SqlToken) i.next();
            if (token.getCode() != SqlToken.IDENTIFICE)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().createSavepoint(token.toString());
            break;
         }
         case SqlToken.SHARED: {
            if (((SqlToken) i.next()).getCode() != SqlToken.MODE)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().endExclusive();
            break;
         }
         default:
            throw new StatementExecException();
      }

      return 0;
   }

   /**
    * COMMIT resets the transaction with true and returns 0.
    */
   private int executeCommit(Iterator i) throws IOException {

      assert !i.hasNext();
      getConnection().resetTransaction(true);
      return 0;
   }

   /**
    * ROLLBACK: with a name, rolls back to that savepoint; with no further tokens, rolls back
    * everything.
    */
   private int executeCheckpoint(Iterator i) throws IOException {

      if (i.hasNext()) {
         SqlToken tk = (SqlToken) i.next();
         if (tk.getCode() != SqlToken.IDENTIFICE)
            throw new StatementExecException();
         assert !i.hasNext();
         getConnection().rollbackToSavepoint(tk.toString());
      } else
         getConnection().rollbackAll();

      return 0;
   }

   /**
    * CHECKPOINT: returns 1 when the session's checkpoint reports true, else 0.
    */
   private int executeHasRows(Iterator i)
      throws IOException {

      assert !i.hasNext();
      return getConnection().checkpoint() ? 1 : 0;
   }

   /**
    * LOCK: requires TABLE next, then hands the remaining tokens to SettingCommand.setMode.
    */
   private int executeGrant(Iterator i) throws IOException {

      if (((SqlToken) i.next()).getCode() != SqlToken.TABLE)
         throw new StatementExecException();

      SettingCommand.setMode(getConnection(), i);
      return 0;
   }

   /**
    * GRANT: passes the remaining tokens to GrantCommand.
    */
   private int executeCreate(Iterator i) throws IOException {

      GrantCommand.grant(getConnection(), i);
      return 0;
   }

   /**
    * COMMENT: passes the remaining tokens to SetComment.
    */
   private int executeTruncate(Iterator i) throws IOException {

      SetComment.setComment(getConnection(), i);
      return 0;
   }

   /**
    * REVOKE: passes the remaining tokens to GrantStatement.
    */
   private int executeAlter(Iterator i) throws IOException {

      GrantStatement.execute(getConnection(), i);
      return 0;
   }

   /**
    * Pushes fetchSize into the stream each time it is handed out, so a size set before the stream
    * existed still applies; a summaryOnly BaseCursor keeps level 1 regardless.
    */
   public final BaseStream currentCursor() {
      if (current != null)
         current.setLevel(fetchSize);
      return current;
   }

   /**
    * Stores the size for later streams and applies it to the current one at once.
    */
   public final void setFetchSize(int n) {
      fetchSize = n;
      if (current != null)
         current.setLevel(n);
   }
}
