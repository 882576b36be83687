/*
 * Adapts a ProtocolConnection session to java.sql.Connection, forwarding auto-commit, commit,
 * rollback and liveness checks to the session, while statements and metadata objects are built
 * around this connection. Savepoint names are kept locally in insertion order and sent to the
 * server as SQL statements through prepareStatement. A connection opened with a parent is
 * restricted to the parent's database directory and registered in the parent's child set under the
 * parent's monitor; closing the parent closes those children first. A group of helper methods
 * reach the session's SessionBackend, and most optional JDBC features throw
 * SQLFeatureNotSupportedException labelled with the calling method's name.
 */
package client.jdbc;

import app.accounting.DataReader;
import app.accounting.DataWriter;
import app.accounting.DatabasePaths;
import app.accounting.SessionBackend;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * JDBC connection implemented on top of a {@link ProtocolConnection} session.
 */
public final class ClientConnection implements Connection {


    /**
     * Guards childConnections and the session during close and disposeSession; a child also takes
     * its parent's monitor when it registers or detaches.
     */
    private final lib.util.Mutex monitor = new lib.util.Mutex();

    /**
     * Becomes null once close has run, which isClosed treats as closed and which turns a second
     * close into a no-op.
     */
    private ProtocolConnection session;
    /**
     * Created lazily by the first child's attachTo and set back to null by closeChildren, so null
     * and empty both mean no children.
     */
    private HashSet childConnections;
    //The Reference of its parent's ClientConnection 
    private WeakReference parentRef;

    //the count of savepoints
    private int savepointCounter = 0;

    //the set of names of savepoints
    private LinkedHashSet savepointNames;

    /**
     * Opens a connection to the database at the given URL.
     *
     * @param url the URL of the database to which to connect
     * @param username the user name
     * @param password the password
     * @exception SQLException  a database access error occurred.
     *
     */
    public ClientConnection(String url, String username, String password)
            throws SQLException {
        // With no parent there is no directory check and no registration in any child set.
        this(null, url, username, password);
    }

    /**
     * When a parent is given, the child's directory prefix is compared with the parent's before
     * any session is opened, so a refused URL never creates a ProtocolConnection.
     */
    public ClientConnection(ClientConnection parent,
                            String url, String username, String password)
            throws SQLException {
        if (parent != null) {
            // a child connection must stay within the parent's database directory
            String p = DatabasePaths.getDirPrefix(DatabasePaths.parseDatabaseName(parent.getSession().getUrl()));
            String c = DatabasePaths.getDirPrefix(DatabasePaths.parseDatabaseName(url));
            // If both prefixes are empty they are equal and the URL is accepted. If only the
            // parent has one, it is inserted into the child URL. Any other mismatch, including a
            // prefixed child under an unprefixed parent, is refused.
            if (p.length() > 0 && c.length() == 0) {
                // lastIndexOf gives -1 when the URL has no '/', so idx becomes 0 and the prefix
                // goes at the very start. For "a/b/name" with prefix P, idx is 4 and the result is
                // "a/b/Pname".
                int idx = url.lastIndexOf('/') + 1;
                url = url.substring(0, idx) + p + url.substring(idx);
            } else if (!p.equals(c)) {
                throw new SQLException("Acceso denegado.");
            }
        }
        session = new ProtocolConnection(url, username, password);
        // Registration happens only after the session opened, so a failed open leaves the parent's
        // child set untouched.
        attachTo(parent);
    }

    /**
     * The parent reference is handed to the session only. parentRef stays null, so detach does
     * nothing for connections built this way and no parent will close them.
     */
    public ClientConnection(Runnable taskRunner, DataReader reader, DataWriter writer, String user, String path, WeakReference parent) {
        session = new ProtocolConnection(taskRunner, reader, writer, user, path, parent);
    }

    /**
     * A weak reference is kept so that a live child does not keep its parent reachable. The child
     * set is changed only while holding the parent's monitor.
     */
    private void attachTo(Connection parent) {
        if (parent != null && (parent instanceof ClientConnection)) {
            ClientConnection p = (ClientConnection) parent;
            parentRef = new WeakReference(p);
            
            try (var c = p.monitor.lock()) {
                if (p.childConnections == null) {
                    p.childConnections = new HashSet();
                }
                p.childConnections.add(this);
            }
        }
    }

    /**
     * Returns null after close.
     */
    public ProtocolConnection getSession() {
        return session;
    }

    /**
     * DBA always passes. ADMIN passes only while ADMIN access is enabled. Any other user is refused.
     */
    public void requireDbaOrAdmin() throws SQLException {
        String uname = getSession().getUser();
        // Any user other than "DBA" falls through to the checks below; "DBA" returns at once
        // without asking the backend.
        if (!"DBA".equals(uname)) {
            if (!"ADMIN".equals(uname)) {
                throw new SQLException("Acceso denegado.");
            }
            // Asked of the backend on every call, so enabling or disabling ADMIN access takes
            // effect without reconnecting.
            if (!backend().isAdminEnabled()) {
                throw new SQLException("Acceso denegado.");
            }
        }
    }

    public void beginNested() throws SQLException {
        backend().beginNested();
    }

    public void endNested() throws SQLException {
        backend().endNested();
    }

    public byte[] getUserHash(String user) throws SQLException {
        return backend().getUserHash(user);
    }

    public boolean hasEntry(String path) throws SQLException {
        return backend().exists(path);
    }

    public final void onFileDeleted(File source) throws SQLException {
        backend().delete(source);
    }

    public final void onFileCreated(File source) throws SQLException {
        backend().upload(source);
    }

    public final Future submitTask(Runnable target) throws SQLException {
        return backend().submit(target);
    }

    /**
     * Every backend helper above goes through here, fetching the backend from the session on each
     * call rather than caching it.
     */
    private SessionBackend backend() throws SQLException {
        return session.getBackend();
    }

    public final boolean isReady() {
        return session.isBackendAlive();
    }

    /**
     * Creates a new statement for this connection.
     */
    @Override
    public Statement createStatement() {

        return new StatementImpl(this);
    }

    /**
     * Creates a new prepared statement for this connection.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) {
        return new PreparedStatementImpl(this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLFeatureNotSupportedException {
        // The message produced here is "XConnection.prepareCall".
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    /**
     * A no-op; the SQL is returned unchanged.
     */
    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    /**
     * Sets auto-commit on or off.
     */
    @Override
    public void setAutoCommit(boolean auto) {
        // Forwarded without touching the local savepoint names.
        session.setAutoCommit(auto);
    }

    /**
     * Retrieve the current auto-commit mode for this connection.
     *
     * @return <CODE>true</CODE> if auto-commit is on.
     */
    @Override
    public boolean getAutoCommit() {
        return session.isAutoCommit();
    }

    /**
     * A publicly-accessible form of commit.
     */
    @Override
    public void commit() throws SQLException {
        // commit always passes true on to the session.
        commitSession(true);
    }

    /**
     * Drops all savepoints on this connection and commits the session.
     *
     * @param doCommit passed on to the session's commit
     */
    public void commitSession(boolean doCommit) throws SQLException {
        // Savepoint names are dropped before the session is contacted, so they are gone even if
        // the send fails.
        if (savepointNames != null) {
            savepointNames.clear();
        }
        session.sendAutoCommit(doCommit);
    }

    /**
     * Drops all savepoints on this connection and rolls back the session.
     */
    @Override
    public void rollback() throws SQLException {
        if (savepointNames != null) {
            savepointNames.clear();
        }
        session.sendRollback();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Unlike releaseSavepoint, this keeps the named savepoint itself and drops only the ones
        // set after it.
        String name = savepoint.getSavepointName();
        if (savepointNames == null || !savepointNames.contains(name)) {
            throw new SQLException("No existe el punto de guarda '" + name + "'");
        }
        // drop every savepoint set after the one rolled back to
        Iterator i = savepointNames.iterator();
        // The empty loop advances the iterator up to and including the named entry. With names A,
        // B, C and a rollback to B, it consumes A and B, and the next loop removes C, leaving A
        // and B.
        while (i.hasNext() && !name.equals(i.next())) {
        }
        while (i.hasNext()) {
            i.next();
            i.remove();
        }
        // The savepoint name is placed into the statement text as is.
        try (PreparedStatement s = prepareStatement("ROLLBACK " + name)) {
            s.executeUpdate();
        }
    }

    public void disposeSession() throws SQLException {
        // Takes this connection's own monitor, so it cannot run while close is clearing the
        // session.
        try (var c = monitor.lock()) {
            if (session != null) {
                session.sendSync();
            }
        }
    }

    private void detach() {
        // If the parent has already been collected, get returns null and nothing is changed.
        ClientConnection parent = parentRef == null ? null : (ClientConnection) parentRef.get();
        if (parent != null) {
            try (var c = parent.monitor.lock()) {
                if (parent.childConnections != null) {
                    parent.childConnections.remove(this);
                }
            }
        }

    }

    private void closeChildren() throws SQLException {
        HashSet children;
        ClientConnection[] array;
        // The monitor is held while the children close, matching the lock order described in
        // close.
        try (var c = monitor.lock()) {
            if (childConnections == null) {
                return;
            }
            int s = childConnections.size();
            children = childConnections;
            array = (ClientConnection[]) children.toArray(new ClientConnection[s]);
            // The set is emptied and the field nulled before any child is closed, so each child's
            // detach finds no set to remove itself from. The array copy lets the loop run
            // independently of the set.
            children.clear();
            childConnections = null;
            for (var m : array) {
                m.close();
            }
        }

    }

    /**
     * Closes this connection, its child connections and the session.
     */
    @Override
    public void close() throws SQLException {
        // The parent's lock is taken and let go before this connection's own, as a parent holds
        // its lock while it closes its children; the other order deadlocks with the parent's close.
        detach();
        // The null check makes repeated close calls harmless.
        try (var c = monitor.lock()) {
            if (session != null) {
                try {
                    // Children are closed before this connection's own session.
                    closeChildren();
                    session.close();
                } finally {
                    // In a finally block, so the connection counts as closed even if closing a
                    // child or the session throws.
                    session = null;
                    savepointNames = null;
                }
            }
        }
    }

    /**
     * Whether this connection or its session has been closed.
     */
    @Override
    public boolean isClosed() {
        return session == null || session.isClosed();
    }

    @Override
    public boolean isValid(int timeout) {
        // The timeout argument is not used. A closed or unreadable session is reported invalid
        // without any round trip.
        if (isClosed() || !session.isReadable()) {
            return false;
        }
        try {
            DataWriter output = session.getOutput();
            // The tag written is the one readResponse waits for. Any IOException or SQLException
            // on the way makes the result false rather than being thrown.
            output.writeTag(9);
            output.flush();
            session.readResponse(9);
            return true;
        } catch (IOException | SQLException e) {
            return false;
        }
    }

    /**
     * Get the meta data of this database.
     *
     * @return the MetaData
     */
    @Override
    public DatabaseMetaData getMetaData() {
        // A new metadata object is built on every call.
        return new DatabaseMetadataImpl(this);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public boolean isReadOnly() {
        // Always false; setReadOnly is unsupported, so this never changes.
        return false;
    }

    @Override
    public void setCatalog(String catalog) {
        // ignore
    }

    @Override
    public String getCatalog() {
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLFeatureNotSupportedException {
        // Only READ_UNCOMMITTED is accepted, and it is accepted silently, since it is already the
        // only level getTransactionIsolation reports.
        if (level != Connection.TRANSACTION_READ_UNCOMMITTED) {
            throw new SQLFeatureNotSupportedException(callerLabel());
        }
    }

    @Override
    public int getTransactionIsolation() {
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    /**
     * No warnings are kept for this connection.
     *
     * @return always null
     */
    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) {
        // The result set type and concurrency are ignored.
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Map getTypeMap() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public void setTypeMap(Map map) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public void setHoldability(int holdability) throws SQLFeatureNotSupportedException {
        // Only CLOSE_CURSORS_AT_COMMIT is refused. Any other value is accepted and has no effect
        // on getHoldability.
        if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException(callerLabel());
        }
    }

    @Override
    public int getHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Generated names use the counter, which counts only successfully set savepoints. After
        // three successes the next name is "SP3". If a caller already used that name, the
        // duplicate check below throws.
        return setSavepoint("SP" + savepointCounter);
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        // Savepoints need auto-commit off, as commit and rollback clear all names anyway.
        if (getAutoCommit()) {
            throw new SQLException("La conexión está en modo auto-commit.");
        }
        if (savepointNames == null) {
            savepointNames = new LinkedHashSet();
        }
        // The set's add doubles as the duplicate check. The name is recorded before the statement
        // runs.
        if (!savepointNames.add(name)) {
            throw new SQLException("Ya existe el punto de guarda '" + name + "'");
        }
        // The id is the counter's value before the increment below, so the first savepoint has id
        // 0.
        Savepoint result = new SavepointImpl(savepointCounter, name);
        try (PreparedStatement s = prepareStatement("SET SAVEPOINT " + name)) {
            s.executeUpdate();
            // The counter advances only if executeUpdate returned normally.
            ++savepointCounter;
        }
        return result;
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        String name = savepoint.getSavepointName();
        // remove both checks that the name exists and drops it in one step. Savepoints set after
        // it stay recorded, unlike in rollback(Savepoint).
        if (savepointNames == null || !savepointNames.remove(name)) {
            throw new SQLException("No existe el punto de guarda '" + name + "'");
        }
        try (PreparedStatement s = prepareStatement("DELETE SAVEPOINT " + name)) {
            s.executeUpdate();
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        // Type, concurrency and holdability are all ignored, whereas the three-argument
        // createStatement form throws.
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Clob createClob() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Blob createBlob() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public NClob createNClob() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public SQLXML createSQLXML() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Thrown with an empty map, so no individual property is reported as the failed one.
        throw new SQLClientInfoException(callerLabel(), new HashMap());
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException(callerLabel(), new HashMap());
    }

    @Override
    public String getClientInfo(String name) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Properties getClientInfo() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public Object unwrap(Class iface) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public boolean isWrapperFor(Class iface) {
        // Always false, which matches unwrap refusing every interface.
        return false;
    }

    @Override
    public void setSchema(String schema) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public String getSchema() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public void abort(Executor executor) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    @Override
    public int getNetworkTimeout() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(callerLabel());
    }

    // label of the calling method, used as the message of unsupported-feature exceptions
    private static String callerLabel() {
        // Element 0 of the stack trace is callerLabel itself and element 1 is the method that
        // called it. A call from createBlob therefore yields "XConnection.createBlob".
        return "XConnection." + new Exception().getStackTrace()[1].getMethodName();
    }

}
