package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Dispatches one decoded statement by its leading token code. Returns -1 when a stream is left
 * open for fetching, otherwise a count or 0.
 */
public class StatementRunner implements AutoCloseable {

   protected final WeakReference connectionRef;
   protected final boolean autoCommit;
   protected Command cursor;
   protected BaseStream current;

   private int fetchSize;

   public StatementRunner(WeakReference conn, DataReader st) {
      this.connectionRef = conn;
      // Auto-commit runners default to a fetch size of 1.
      this.autoCommit = st.isNull();
      this.fetchSize = autoCommit ? 1 : 0;
   }

   protected final DatabaseSession getConnection() {
      return (DatabaseSession) connectionRef.get();
   }

   public final boolean isStreaming() {
      return cursor instanceof JdbcCall;
   }

   /**
    * Errors are logged rather than thrown, and both references are always cleared, so the method
    * can be called again.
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

      // Any earlier command or stream is closed before a new statement runs.
      close();

      Iterator i = array.iterator();

      switch (((SqlToken) i.next()).getCode()) {
         case 3: return dispatchAlter(i);
         case 16: return executeCall(st, out, i);
         case 19: return executeHasRows(i);
         case 21: return executeTruncate(i);
         case 22: return executeCommit(i);
         case 24: return dispatchCreate(i);
         case 29: return executeDrop(i);
         case 33: return dispatchDrop(i);
         case 38: return executeFetch(i);
         case 39: return executeCreate(i);
         case 46: return executeJoin(i);
         case 53: return executeGrant(i);
         case 76: return executeAlter(i);
         case 77: return executeCheckpoint(i);
         case 81: return executeOpen(i);
         case 83: return executeControl(i);
         case 98: return executeProcedure(i);
         default: throw new StatementExecException();
      }
   }

   public int execute(DataReader st, DataWriter out) throws IOException {
      return executeStatements(st, out, ArrayCodec.readArray(st));
   }

   private int dispatchCreate(Iterator i)
      throws IOException {

      switch (((SqlToken) i.next()).getCode()) {
         case 25:
            DatabaseCreator.createDatabaseCommand(getConnection(), i);
            return 0;
         case 71:
            CreateProcedure.createProcedure(getConnection(), i);
            return 0;
         case 89:
            TableCommands.executeCreateTable(getConnection(), i);
            return 0;
         case 99:
            UserCommands.executeCreateUser(getConnection(), i);
            return 0;
         case 101:
            ViewCommands.executeCreateView(getConnection(), i);
            return 0;
         default: throw new StatementExecException();
      }
   }

   private int dispatchDrop(Iterator i)
      throws IOException {

      switch (((SqlToken) i.next()).getCode()) {
         case 25:
            DropDatabaseCommand.execute(getConnection(), i);
            return 0;
         case 71:
            DropProcedureCommand.execute(getConnection(), i);
            return 0;
         case 89:
            DropTableCommand.execute(getConnection(), i);
            return 0;
         case 99:
            DropUserCommand.execute(getConnection(), i);
            return 0;
         case 101:
            DropViewCommand.execute(getConnection(), i);
            return 0;
         default: throw new StatementExecException();
      }
   }

   private int dispatchAlter(Iterator i)
      throws IOException {

      SqlToken tk = (SqlToken) i.next();

      switch (tk.getCode()) {
         case 71:
            AlterProcedure.alterProcedure(getConnection(), i);
            return 0;
         case 89:
            AlterTable.alterTable(getConnection(), i);
            return 0;
         case 99:
            AlterUser.alterUser(getConnection(), i);
            return 0;
         default: throw new StatementExecException();
      }
   }

   private int executeJoin(Iterator i) throws IOException {
      cursor = new InsertCommand(connectionRef, autoCommit, i);
      return (Integer) cursor.execute(null, null, null);
   }

   private int executeProcedure(Iterator i)
      throws IOException {

      boolean bypass = false;
      SqlToken token = (SqlToken) i.next();

      // Code 17 picks the cascade variant, and the next token must be a name (code 60).
      if (token.getCode() == 17) {
         bypass = true;
         token = (SqlToken) i.next();
      }

      if (token.getCode() != 60)
         throw new StatementExecException();

      cursor = bypass
         ? new CascadeUpdate(connectionRef, autoCommit, token.toString(), i)
         : new UpdateStatement(connectionRef, autoCommit, token.toString(), i);

      return (Integer) cursor.execute(null, null, null);
   }

   private int executeDrop(Iterator i)
      throws IOException {

      SqlToken typeToken = (SqlToken) i.next();
      SqlToken token = (SqlToken) i.next();
      String name = token.toString();

      if (token.getCode() != 60)
         throw new StatementExecException();

      switch (typeToken.getCode()) {
         case 37:
            cursor = new DeleteCommand(connectionRef, autoCommit, name, i);
            return (Integer) cursor.execute(null, null, null);
         case 78:
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().releaseSavepoint(name);
            return 0;
         default:
            throw new StatementExecException();
      }
   }

   private int executeOpen(Iterator i) throws IOException {
      current = SelectParser.parse(connectionRef, autoCommit, i);
      return -1;
   }

   private int executeCall(DataReader st, DataWriter out, Iterator i)
      throws IOException {

      cursor = new JdbcCall(connectionRef, autoCommit, i);
      // The previous stream is passed to the call. Returns -1 when the call produces a new stream.
      current = (BaseStream) cursor.execute(st, out, current);
      return current == null ? 0 : -1;
   }

   private int executeFetch(Iterator i) throws IOException {

      SqlToken tk = (SqlToken) i.next();

      switch (tk.getCode()) {
         case 25: {
            current = TableScriptBuilder.build(getConnection(),
               autoCommit, i);
            break;
         }
         case 71: {
            current = ProcedureScriptBuilder.build(getConnection(),
               autoCommit, i);
            break;
         }
         case 89: {
            current = TableScriptBuilder.buildTable(getConnection(),
               autoCommit, i);
            break;
         }
         default:
            throw new StatementExecException();
      }

      return -1;
   }

   private int executeControl(Iterator i) throws IOException {

      SqlToken tk = (SqlToken) i.next();

      switch (tk.getCode()) {
         case 19: {
            if (((SqlToken) i.next()).getCode() != 57)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().beginWrite();
            break;
         }
         case 34: {
            if (((SqlToken) i.next()).getCode() != 57)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().beginExclusive();
            break;
         }
         case 78: {
            SqlToken token = (SqlToken) i.next();
            if (token.getCode() != 60)
               throw new StatementExecException();
            if (i.hasNext())
               throw new StatementExecException();
            getConnection().createSavepoint(token.toString());
            break;
         }
         case 84: {
            if (((SqlToken) i.next()).getCode() != 57)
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

   private int executeCommit(Iterator i) throws IOException {

      assert !i.hasNext();
      getConnection().resetTransaction(true);
      return 0;
   }

   private int executeCheckpoint(Iterator i) throws IOException {

      if (i.hasNext()) {
         SqlToken tk = (SqlToken) i.next();
         if (tk.getCode() != 60)
            throw new StatementExecException();
         assert !i.hasNext();
         getConnection().rollbackToSavepoint(tk.toString());
      } else
         getConnection().rollbackAll();

      return 0;
   }

   private int executeHasRows(Iterator i)
      throws IOException {

      assert !i.hasNext();
      return getConnection().checkpoint() ? 1 : 0;
   }

   private int executeGrant(Iterator i) throws IOException {

      if (((SqlToken) i.next()).getCode() != 89)
         throw new StatementExecException();

      SettingCommand.setMode(getConnection(), i);
      return 0;
   }

   private int executeCreate(Iterator i) throws IOException {

      GrantCommand.grant(getConnection(), i);
      return 0;
   }

   private int executeTruncate(Iterator i) throws IOException {

      SetComment.setComment(getConnection(), i);
      return 0;
   }

   private int executeAlter(Iterator i) throws IOException {

      GrantStatement.execute(getConnection(), i);
      return 0;
   }

   /**
    * Applies the current fetch size to the stream each time it is handed out.
    */
   public final BaseStream currentCursor() {
      if (current != null)
         current.setLevel(fetchSize);
      return current;
   }

   public final void setFetchSize(int n) {
      fetchSize = n;
      if (current != null)
         current.setLevel(n);
   }
}
