/*
 * Holds one user's session over a database handle that several sessions share. It tracks the
 * session's table cursors, temporary tables, prepared statements, operation journal and a LIFO
 * stack of held grants (pinnedPages), and close() tears these down. Changes are logged through
 * checkWritable into the journal. markState, pinTable, checkpointIfNeeded and acquireAllLocks push
 * grants onto the stack. resetTransaction and rollbackTo pop them, and savepoints record the
 * journal op count and stack depth to roll back to. Counters on the handle are changed under its
 * locks: openCount and exclusive under readLock, flags under writeLock. DDL methods call
 * prepareDdl before they mutate the schema under readLock after copyOnWrite.
 */
package app.accounting;

import client.jdbc.ConnectionSession;
import client.jdbc.ScriptJdbcBridge;
import client.jdbc.SqlSession;
import client.jdbc.XDriver;
import lib.util.ArrayDeque;
import lib.util.Diagnostics;
import lib.util.LockGuard;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;

/**
 * Session of a user over a shared {@link DatabaseHandle}.
 */
public final class DatabaseSession implements SessionBackend, AutoCloseable {

    /** Resource shared among user sessions of the same database. */
    final DatabaseHandle database;

    /** Weak reference to this session. */
    private final WeakReference selfRef;

    /**
     * Defines the user who executes an operation.
     * 0 == session user.
     * Greater than 0 == DBA.
     */
    private int nesting;

    /** Session user. */
    private final String user;

    /** Tables used in the current session. */
    private Map tables;

    /** Temporary tables used in the current session. */
    private Map tempTables;

    /** Prepared SQL statements. */
    private SlotArray statements;

    /** User operation log. */
    private WalTransaction journal;

    /** Current transaction savepoints. */
    private LinkedHashMap savepoints;

    /** Stack of locks acquired during the operation. */
    private ArrayDeque pinnedPages;

    /**
     * Given to the JDBC context when getJdbcContext first builds it; when null, the constructor
     * neither prints the access message nor registers a host in the trigger registry.
     */
    private final PageAction properties;

    /** Special session for JDBC usage. */
    private ConnectionSession jdbcContext;

    /**
     * Passed to every lock request (lockTable.acquire, Table.acquireLock) and to openWatchedCursor
     * when a cursor is first opened.
     */
    private final BooleanTask options;

    /**
     * Set once the transaction has pinned the last page (checkpointIfNeeded, acquireAllLocks);
     * while set, checkpointIfNeeded and tryAutoCheckpoint return at once; cleared by
     * resetTransaction or by a rollback to (0, 0).
     */
    private boolean dirty;

    /** Indicates whether the session has changed to read-only mode. */
    private boolean locked;

    /** Indicates whether the session has the database in exclusive mode. */
    private boolean exclusive;

    /** Indicates whether a save point has been defined for the operation. */
    private boolean markSet;

    /** Savepoint. */
    private int markPosition;

    /**
     * Creates a new data access channel.
     */
    DatabaseSession(DatabaseHandle database, Schema tables, String user, PageAction properties, BooleanTask options, String logName) throws IOException {
        // The maps, statement slots and pin stack are created before database.connect so the
        // session is fully built when it is registered with the handle.
        this.database = database;
        // Statements and the JDBC context get this weak reference instead of the session itself,
        // so holding it does not keep the session strongly reachable.
        this.selfRef = new WeakReference<>(this);
        this.tables = new HashMap<>();
        this.tempTables = new HashMap<>();
        this.statements = new SlotArray();
        this.pinnedPages = new ArrayDeque();

        // Report which database is being accessed
        if (properties != null && logName != null) {
            System.out.println("Accediendo a '" + database.name + "'...");
        }

        // Registers with the handle and counts this session in openCount; close() decrements the
        // count and the session that brings it to 0 runs syncAll and cleanupDirectory.
        database.connect(this, tables);
        database.openCount++;

        this.user = user;
        this.properties = properties;
        this.options = options;

        // A host is registered only when both properties and logName are given, the same condition
        // as the access message above.
        if (properties != null && logName != null) {
            getTriggerRegistry().addHost(logName, user);
        }

        // Without a recovery object no journal exists, and the session cannot write: checkWritable
        // throws, pinTable returns Grant.NOOP and markState returns at once.
        if (database.recovery != null) {
            this.journal = database.recovery.begin(user, logName);
        }
    }

    /**
     * Registers a trigger for the session user. Ignored for DBA.
     */
    public void addTrigger(int mode, Runnable trigger) {
        // Compares the stored user field, not getUser(), so a call made during a nested (DBA)
        // operation is still ignored only when the session user itself is DBA.
        if (!"DBA".equals(user)) {
            this.getTriggerRegistry().addConnections(mode, user, trigger);
        }
    }

    /**
     * Flushes the pending pages to disk if the recovery log says it is due.
     */
    public void tryAutoCheckpoint() {
        // Skipped while this transaction holds its page pin (dirty), after beginWrite (locked), in
        // exclusive mode, without recovery, or with the cache disabled.
        if (dirty || exclusive || locked || database.recovery == null || !database.cache.isEnabled()) {
            return;
        }

        boolean acquired = false;
        try {
            // database.closed works as a try-flag: only the caller whose compareAndSet turns it
            // from false to true proceeds, and concurrent callers return at once instead of
            // waiting.
            if (acquired = database.closed.compareAndSet(false, true)) {
                try (LockGuard fq = database.recovery.acquireLock()) {
                    // The recovery lock is held while the timeout is checked and the cache is
                    // flushed.
                    if (database.recovery.checkFlushTimeout()) {
                        flushLog();
                    }
                }
            }
        } finally {
            // Only the caller that set the flag clears it, also when flushLog throws.
            if (acquired) database.closed.set(false);
        }
    }

    /** Saves the modified pages on disk. */
    public void flushLog() {
        database.cache.flush();
    }

    public void syncDisk() throws IOException {
        // Asks the recovery log to force its contents out; the handle must have a recovery object.
        database.recovery.forceFlush();
    }

    /** Ends a connection with the database. */
    @Override
    public void close() throws IOException {
        // clearState sets tables to null, so a second close() returns here without touching any
        // counter.
        if (tables == null) {
            // The connection has already been closed.
            return;
        }

        // A failure while closing statements is kept so that the rest of the teardown still runs;
        // it is rethrown only after all locks and counters have been released.
        IOException pending = null;
        try {
            closeStatements();
        } catch (IOException ex) {
            pending = ex;
        }
        // Undoes the flags increment made by beginWrite, if any, before openCount is changed.
        releaseReadLock();

        // readLock is also the lock whose condition beginExclusive waits on, so the signalAll
        // below must be sent while holding it.
        try (LockGuard fw = database.readLock.lock()) {
            // Unregister from database usage.
            database.openCount--;
            assert database.openCount >= 0;

            // Only the last session checkpoints here, and only when the recovery log reports a
            // flush is due.
            if (database.openCount == 0 && database.recovery != null && database.recovery.isFlushDue()) {
                // Force a checkpoint if needed.
                flushAll();
            }

            // Order matters: cursors and temporary tables are closed while the maps still exist,
            // then clearState nulls them (marking the session closed), and finishExclusive resets
            // the handle flags.
            closeTables();
            dropTempTables();
            clearState();
            finishExclusive();

            closeJournal();

            // With no sessions left the files are synced with storage and the directory may be
            // marked ready; with exactly one left and exclusive mode requested, that one is the
            // waiter in beginExclusive, whose loop runs while openCount > 1.
            if (database.openCount == 0) {
                syncAll();
                cleanupDirectory();
            } else if (database.openCount == 1 && database.exclusive) {
                // Wake up the session waiting for exclusive access.
                fw.signalAll();
            }
        }
        // The statement-closing failure wins only if nothing thrown later replaced it.
        if (pending != null) {
            throw pending;
        }
    }

    /**
     * Streaming statements are closed in a first pass, so when the second pass closes every
     * statement none is still streaming.
     */
    private void closeStatements() throws IOException {
        try {
            for (StatementRunner data : ((Iterable<StatementRunner>) statements)) {
                if (data.isStreaming()) {
                    data.close();
                }
            }
            for (StatementRunner data : ((Iterable<StatementRunner>) statements)) {
                assert !data.isStreaming();
                data.close();
            }
            // The slot array is dropped only if every close succeeded.
            statements = null;
        } finally {
            // Runs even if a close throws, so the journal is undone and every pin released before
            // the JDBC context is closed.
            rollbackAll();
        }

        // The context is cleared whether or not it existed, so getJdbcContext would build a fresh
        // one.
        if (jdbcContext != null) {
            jdbcContext.close();
        }
        jdbcContext = null;
    }

    /**
     * flags counts sessions switched by beginWrite; the last one to leave closes the table copies
     * that the first one opened in beginWrite.
     */
    private void releaseReadLock() {
        if (locked) {
            try (LockGuard fw = database.writeLock.lock()) {
                database.flags--;
                assert database.flags >= 0;
                if (database.flags == 0) {
                    for (TableHandle handle : (Collection<TableHandle>) database.tables.values()) {
                        handle.closeCopy();
                    }
                }
            }
        }
    }

    /**
     * Closes every cached cursor, then empties the map but keeps the map object.
     */
    private void closeTables() throws IOException {
        for (TableCursor c : (Collection<TableCursor>) tables.values()) {
            c.close();
        }
        tables.clear();
    }

    /**
     * Each temporary table is closed and dropped through closeTempTable, which does not change
     * tempTables, so iterating its keys here is stable; the map is emptied afterwards.
     */
    private void dropTempTables() throws IOException {
        for (String name : (Set<String>) tempTables.keySet()) {
            closeTempTable(name);
        }
        tempTables.clear();
    }

    /**
     * tables == null is the marker close() checks to detect an already closed session.
     */
    private void clearState() {
        tables = null;
        tempTables = null;
        pinnedPages.clear();
        pinnedPages = null;
        if (savepoints != null) {
            savepoints.clear();
            savepoints = null;
        }
    }

    /**
     * Only the session that entered exclusive mode resets the handle flags and deletes PAGES.map
     * in the database directory; if the file exists and cannot be deleted an IOException is
     * raised.
     */
    private void finishExclusive() throws IOException {
        if (exclusive) {
            database.exclusive = false;
            database.connected = false;
            File CORRUPT = new File(database.directory, "PAGES.map");
            if (CORRUPT.exists() && !FileUtils.delete(CORRUPT)) {
                throw new IOException("Un acceso exclusivo ha finalizado sin volver a modo compartido y no se ha podido borrar el fichero MAP.");
            }
        }
    }

    /**
     * Closing the journal is skipped for sessions that never had one.
     */
    private void closeJournal() throws IOException {
        if (journal != null) {
            journal.close();
            journal = null;
        }
    }

    /**
     * The directory is marked ready only when the handle is connected and no WAL file exists in
     * it.
     */
    private void cleanupDirectory() {
        if (database.connected && !DurableWal.walExists(database.directory)) {
            DatabasePaths.markReady(database.directory);
        }
    }

    /**
     * Only grants that report isHeld are pushed, so Grant.NOOP and unheld grants are never popped
     * and released later.
     */
    public void queueRelease(Grant lock) {
        if (lock.isHeld()) {
            pinnedPages.append(lock);
        }
    }

    /**
     * The pins become owned by the session stack, and the list is cleared so the caller does not
     * release them a second time; a null list (no pins taken) is accepted.
     */
    public void queueReleaseAll(List pins) {
        if (pins != null) {
            for (Grant lock : (List<Grant>) pins) {
                queueRelease(lock);
            }
            pins.clear();
        }
    }

    /**
     * Each log method checks writability first, which also guarantees the journal is not null.
     */
    public void logRecord(TableCursor scan, Row row) throws IOException {
        checkWritable();
        journal.logInsert(scan, row);
    }

    public void logRecordRange(TableCursor scan, int from, Row a, Row b) throws IOException {
        checkWritable();
        journal.logUpdate(scan, from, a, b);
    }

    public void logRecordAt(TableCursor scan, int pos, Row row) throws IOException {
        checkWritable();
        journal.logDelete(scan, pos, row);
    }

    /**
     * journal is null when the handle has no recovery object; locked is set by beginWrite. Either
     * case makes the session read-only.
     */
    private void checkWritable() {
        if (journal == null || locked) {
            throw new DbException("La base de datos '" + database.name + "' es de sólo lectura.");
        }
    }

    /**
     * The journal op count is the position used by savepoints and rollbackTo; 0 without a journal.
     */
    public int journalSize() {
        return journal == null ? 0 : journal.getOpCount();
    }

    /**
     * Current depth of the pin stack, the other half of a savepoint position.
     */
    public int pendingCount() {
        return pinnedPages.size();
    }

    /**
     * Repeated calls return at once. The session must be idle, and its cursors are closed so later
     * openTable calls reopen them through findHandle, which returns handle.getActive() once locked
     * is set.
     */
    public void beginWrite() throws IOException {
        if (locked) {
            return;
        }

        requireIdle();
        closeTables();

        try (LockGuard fw = database.writeLock.lock()) {
            locked = true;
            database.flags++;
            // The first session to switch (flags going from 0 to 1) opens a copy on every table
            // handle; releaseReadLock closes them when the count returns to 0.
            if (database.flags == 1) {
                for (TableHandle handle : (Collection<TableHandle>) database.tables.values()) {
                    handle.openCopy();
                }
            }
        }
    }

    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * True when this session holds exclusive access or no session does.
     */
    public boolean canRead() {
        try (LockGuard fr = database.readLock.lock()) {
            return exclusive || !database.exclusive;
        }
    }

    /**
     * Uses getUser(), so a nested operation counts as DBA.
     */
    public void beginExclusive() throws IOException {
        if (!getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }

        // Both flags are set before waiting so no other session can also claim exclusive mode; the
        // wait ends when close() signals that only this session remains. If exclusive mode is
        // already held the call returns without doing anything.
        try (LockGuard fr = database.readLock.lock()) {
            if (!database.exclusive) {
                exclusive = true;
                database.exclusive = true;
                // Wait for everyone to disconnect.
                while (database.openCount > 1) {
                    // Waiting releases readLock so other sessions can enter close() and decrement
                    // openCount.
                    fr.await();
                }
            } else {
                return;
            }
        } catch (InterruptedException ex) {
            throw Diagnostics.toInterruptedIOException(ex);
        }

        while (!pinnedPages.isEmpty()) {
            ((Grant) pinnedPages.popLast()).release();
        }
        // All pins were popped and released above; the session must still have a writable journal.
        checkWritable();

        // checkpoint calls acquireAllLocks, which returns at once now that exclusive is set, so no
        // pins are taken; the checkpoint fails if some session is in beginWrite mode (flags > 0).
        if (checkpoint()) {
            checkpointAll();
            journal.ensureStarted();
        } else {
            throw new DbException("No se ha podido hacer checkpoint antes del modo de acceso exclusivo.");
        }
    }

    /**
     * Ending exclusive mode checkpoints first and then clears both flags; a DBA session that was
     * not exclusive only runs repairFiles.
     */
    public void endExclusive() throws IOException {
        if (!getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }

        try (LockGuard fr = database.readLock.lock()) {
            if (exclusive) {
                // If the checkpoint fails, both flags stay set and the exception is raised.
                if (checkpoint()) {
                    exclusive = database.exclusive = false;
                    repairFiles();
                } else {
                    throw new DbException("No se ha podido hacer checkpoint antes de finalizar el modo acceso exclusivo.");
                }
            } else {
                repairFiles();
            }
        }
    }

    /**
     * Same read-only test as checkWritable, so savepoints exist only in writable sessions.
     */
    public void createSavepoint(String name) {
        if (journal == null || locked) {
            throw new DbException("La base de datos '" + database.name + "' es de sólo lectura.");
        }

        // The map is created on first use; LinkedHashMap keeps creation order, which rollbackTo
        // relies on when pruning.
        if (savepoints == null) {
            savepoints = new LinkedHashMap<>();
        } else if (savepoints.containsKey(name)) {
            throw new StatementExecException("Ya se ha definido el punto de guarda " + name);
        }
        // Example: with 3 logged ops and 2 pins held, the savepoint stores (3, 2); rolling back to
        // it undoes later ops and pops pins down to depth 2.
        savepoints.put(name, new SessionSavepoint(name, journal.getOpCount(), pinnedPages.size()));
    }

    /**
     * Only forgets the named savepoint; the journal and pins are not touched.
     */
    public void releaseSavepoint(String name) {
        if (journal == null || locked) {
            throw new DbException("La base de datos '" + database.name + "' es de sólo lectura.");
        }

        if (savepoints == null || savepoints.remove(name) == null) {
            throw new StatementExecException("No existe el punto de guarda " + name);
        }
    }

    /**
     * undo is passed to the journal commit, which is skipped when nothing was logged.
     */
    public void resetTransaction(boolean undo) throws IOException {
        try {
            if (journalSize() > 0) {
                journal.commit(this, undo);
            }

            if (savepoints != null) {
                savepoints.clear();
            }
            // The mark, dirty and every savepoint are reset so the next transaction starts fresh
            // and checkpointIfNeeded may pin again.
            markSet = false;
            markPosition = 0;
            dirty = false;
        } finally {
            // Pins are released in reverse order of acquisition, also when the commit throws.
            while (!pinnedPages.isEmpty()) {
                ((Grant) pinnedPages.popLast()).release();
            }
        }
    }

    /**
     * pos is a journal op count and lockLevel a pin stack depth, the pair a savepoint stores.
     */
    public void rollbackTo(int pos, int lockLevel) throws IOException {
        // A mark recorded deeper than the target depth refers to pins about to be released, so it
        // is dropped.
        if (markSet && markPosition > lockLevel) {
            // Savepoint no longer valid.
            markSet = false;
            markPosition = 0;
        }

        // Pins above lockLevel are popped even when undoing the journal fails.
        try {
            if (journalSize() > pos) {
                journal.rollbackTo(this, pos);
            }
        } finally {
            while (pinnedPages.size() > lockLevel) {
                ((Grant) pinnedPages.popLast()).release();
            }
        }

        if (savepoints != null) {
            SessionSavepoint data;
            Iterator iterator;

            // Remove the first savepoint beyond the new position.
            iterator = savepoints.values().iterator();
            // Savepoints are kept in creation order with non-decreasing positions, so the first
            // one past the target and every one after it are removed. Example: A(2,1), B(5,3),
            // C(7,4) and rollbackTo(5,3): A and B stay (neither exceeds 5 or 3), C is removed, so
            // a savepoint survives a rollback to itself.
            while (iterator.hasNext()) {
                data = (SessionSavepoint) iterator.next();
                if (data.opCount() > pos || data.pinCount() > lockLevel) {
                    iterator.remove();
                    break;
                }
            }

            // Now remove subsequent savepoints.
            while (iterator.hasNext()) {
                // The assertion holds because positions grow in creation order.
                data = (SessionSavepoint) iterator.next();
                assert data.opCount() > pos || data.pinCount() > lockLevel;
                iterator.remove();
            }
        }

        // Only a complete rollback clears dirty, letting the next markState take a fresh page pin.
        if (pos == 0 && lockLevel == 0) {
            dirty = false;
        }
    }

    /**
     * Savepoints are cleared first; rollbackTo(0, 0) then undoes every logged op and releases
     * every pin.
     */
    public void rollbackAll() throws IOException {
        if (savepoints != null) {
            savepoints.clear();
        }
        rollbackTo(0, 0);
    }

    /**
     * The named savepoint is kept afterwards (see the pruning in rollbackTo), so it can be rolled
     * back to again.
     */
    public void rollbackToSavepoint(String name) throws IOException {
        SessionSavepoint data = savepoints == null ? null : (SessionSavepoint) savepoints.get(name);
        if (data == null) {
            throw new StatementExecException("No se ha definido el punto de guarda " + name);
        }
        rollbackTo(data.opCount(), data.pinCount());
    }

    /**
     * Last modification time of the page file, passed to storage.archive after a checkpoint.
     */
    private long getTimestamp() {
        return database.pager.getLastModified();
    }

    /**
     * Returns false without work after beginWrite. Otherwise it requires an idle session, pins
     * everything, flushes only if no session is in beginWrite mode, and always ends the
     * transaction; the result tells whether the flush happened.
     */
    public boolean checkpoint() throws IOException {
        if (locked) {
            return false;
        }

        requireIdle();
        acquireAllLocks();

        boolean noOthers;
        try (LockGuard fw = database.writeLock.lock()) {
            assert database.flags >= 0;
            // A flags value above 0 means some session reads table copies, and the flush is
            // skipped.
            if (noOthers = (database.flags == 0)) {
                flushAll();
            }
        }

        // Releases the pins taken by acquireAllLocks and clears dirty.
        resetTransaction(true);
        return noOthers;
    }

    /**
     * Waits for each table's pending flush before syncing the pager, so every page written by the
     * tables is included.
     */
    private void flushAll() throws IOException {
        for (TableHandle handle : (Collection<TableHandle>) database.tables.values()) {
            Table table = handle.getTable();
            table.awaitFlush();
        }
        // Write modified pages to storage.
        database.pager.sync();

        boolean hasStorage = database.storage != null;
        // The current history name is read before archiveWal runs and handed to storage.archive
        // afterwards.
        String prevHistory = hasStorage ? database.recovery.currentName() : null;
        // Read before recover() merges the page journal.
        boolean modified = database.pager.isDirty();
        // The synced pages now hold every logged change: the WAL goes to history before PAGES.map
        // is merged, or a crash in between would replay it onto the merged PAGES.dat.
        if (hasStorage && modified) {
            database.recovery.archiveWal();
        }
        // The page journal (PAGES.map) is merged into PAGES.dat, so after a checkpoint the data
        // file stands on its own (backup, restore and the end of exclusive mode rely on it).
        database.pager.recover();

        if (hasStorage && modified) {
            // ... and so does the replica's.
            database.storage.archive(database.name, getTimestamp(), prevHistory);
        }
    }

    /**
     * Pins the last page and every table of the database until the end of
     * the current transaction. Does nothing in exclusive mode.
     */
    public void acquireAllLocks() throws InterruptedIOException {
        // In exclusive mode no other session can access the tables, so nothing is pinned.
        if (exclusive) {
            return;
        }

        // lockTable's own lock is held for the whole sequence, so the page and table pins are
        // taken as one step relative to other callers.
        database.lockTable.lock();
        try {
            // A shared page grant is taken and released immediately, then a non-shared page grant
            // is kept on the stack.
            acquirePage(true).release();

            queueRelease(acquirePage(false));

            // Set before the tables are pinned, so a later checkpointIfNeeded in the same
            // transaction does nothing.
            dirty = true;
            for (String name : (Set<String>) getTableNames()) {
                queueRelease(pinTable(name, false));
            }
        } finally {
            database.lockTable.unlock();
        }
    }

    public String getName() {
        return database.getName();
    }

    /**
     * Returns the database username. If nesting is not zero,
     * returns DBA (database administrator).
     */
    public String getUser() {
        // Any nested operation (beginNested increments nesting) runs as DBA, whatever the session user.
        return nesting == 0 ? user : "DBA";
    }

    public boolean isJdbcEnabled() {
        return database.jdbcEnabled;
    }

    @Override
    public boolean isAdminEnabled() {
        // isAdminEnabled reports the adminEnabled flag of the database as it stands.
        return database.adminEnabled;
    }

    @Override
    public void beginNested() {
        nesting++;
    }

    @Override
    public void endNested() {
        assert nesting > 0;
        nesting--;
    }

    /**
     * Returns whether the session is not nested.
     */
    public boolean isTopLevel() {
        return nesting == 0;
    }

    /**
     * Uses the effective user, so a nested operation may read any user's hash.
     */
    @Override
    public byte[] getUserHash(String user) {
        if (!getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        return getUserManager().getUserHash(user);
    }

    /**
     * Resolves the name like every table lookup: temporary tables, aliases and the default DBA
     * schema.
     */
    @Override
    public boolean exists(String name) {
        return findHandle(name) != null;
    }

    /**
     * delete and upload delegate to storage, which must be configured.
     */
    @Override
    public void delete(File file) {
        database.storage.delete(file);
    }

    @Override
    public void upload(File file) {
        database.storage.upload(file);
    }

    @Override
    public Future submit(Runnable runnable) {
        return database.executor.submit(runnable);
    }

    // ------------------------------------------------------------------------
    // Metadata reading and writing.
    // ------------------------------------------------------------------------

    /**
     * Returns the names of the tables in the database.
     */
    public Set getTableNames() {
        // Names come from the shared schema, so temporary tables are not included.
        return database.schema.getNames();
    }

    private Table getHandleOrThrow(String name) {
        Table handle = findHandle(name);
        if (handle == null) {
            throw new NoSuchTableException(name);
        }
        return handle;
    }

    /**
     * An empty name makes charAt throw StringIndexOutOfBoundsException.
     */
    private Table findHandle(String name) {
        // Names starting with '#' are looked up only among this session's temporary tables,
        // without alias resolution.
        if (name.charAt(0) == '#') {
            // Search among the temporary tables.
            return (Table) tempTables.get(name);
        } else {
            ViewDefinition alias = resolveAlias(name);
            if (alias != null) {
                name = alias.getRefFullName();
            } else if (name.indexOf('.') == -1) {
                // Unqualified names default to the DBA schema: "ORDERS" becomes "DBA.ORDERS",
                // while "SYS.USERS" is looked up as given.
                name = "DBA." + name;
            }

            TableHandle handle = (TableHandle) database.tables.get(name);
            // After beginWrite the handle's active copy is returned instead of the base table.
            return handle == null ? null : locked ? handle.getActive() : handle.getTable();
        }
    }

    public void prepareCheckpoint() throws IOException {
        checkpointIfNeeded(false);
    }

    /**
     * Returns when the page is already pinned (dirty), the session is read-only or in beginWrite
     * mode, or exclusive; lock is passed as the shared argument of acquirePage.
     */
    private void checkpointIfNeeded(boolean lock) throws IOException {
        if (dirty || journal == null || locked || exclusive) {
            return;
        } else if (journal.isPristine()) {
            // A pristine journal triggers a full checkpoint first; its result is ignored and the
            // page pin is still taken.
            checkpoint();
        }

        // Pin the last page at least.
        queueRelease(acquirePage(lock));
        // dirty makes later calls in this transaction return at once.
        dirty = true;
    }

    /**
     * An interrupt while waiting for the page grant surfaces as an InterruptedIOException.
     */
    private Grant acquirePage(boolean shared) throws InterruptedIOException {
        try {
            return database.lockTable.acquire(shared, options);
        } catch (InterruptedException ex) {
            throw Diagnostics.toInterruptedIOException(ex);
        }
    }

    /**
     * Marks the use of a table.
     *
     * @param name   Table name.
     * @param shared Lock mode passed to the table.
     * @return The pin obtained.
     */
    public Grant pinTable(String name, boolean shared) throws InterruptedIOException {
        // Grant.NOOP is returned in these cases; queueRelease pushes only held grants, so callers
        // can queue the result unconditionally.
        if (journal == null || locked || exclusive || markSet) {
            // Don't pin in any of these cases.
            return Grant.NOOP;
        }

        // The name goes through findHandle, so aliases, temporary tables and the default schema
        // apply.
        Table table = getHandleOrThrow(name);
        return table.acquireLock(shared, options);
    }

    public boolean isMarked() {
        return markSet;
    }

    /**
     * The first call of a transaction pins the page through checkpointIfNeeded; later writable
     * calls pin it again.
     */
    public void markState(boolean writable) throws IOException {
        if (journal == null || locked || exclusive || markSet) {
            return;
        }

        if (!dirty) {
            // First mark for the transaction, force a checkpoint if needed.
            checkpointIfNeeded(writable);
        } else if (writable) {
            queueRelease(acquirePage(writable));
        }

        /*
         * Save the pin level in case the marked operation
         * completes with error.
         */
        if (writable) {
            // markPosition is the pin depth at the mark; once markSet is true, pinTable returns
            // Grant.NOOP and later markState calls return at once.
            markSet = true;
            markPosition = pinnedPages.size();
        } else {
            // A read-only mark pins every table with pinTable(name, false) until the transaction
            // ends.
            for (String name : (Set<String>) getTableNames()) {
                queueRelease(pinTable(name, false));
            }
        }
    }

    /**
     * Returns the metadata of a table without resolving aliases.
     */
    public TableDefinition getTableMeta(String name) {
        // Unlike getTableDefinition, no alias or temporary lookup is done and the base table is
        // read even after beginWrite.
        if (name.indexOf('.') == -1) {
            name = "DBA." + name;
        }

        TableHandle data = (TableHandle) database.tables.get(name);
        if (data == null) {
            throw new NoSuchTableException(name);
        }
        return data.getTable().getSchema();
    }

    /**
     * Returns a table's metadata.
     *
     * @param name Table or alias name.
     * @return Table metadata.
     */
    public TableDefinition getTableDefinition(String name) {
        return getHandleOrThrow(name).getSchema();
    }

    // ------------------------------------------------------------------------
    // Views.
    // ------------------------------------------------------------------------

    /**
     * Returns the ViewDefinition of an alias. Access to
     * the SYS schema does not use aliases.
     *
     * @param name Table or alias name.
     * @return Null if the name is not an alias visible to the user.
     */
    public ViewDefinition resolveAlias(String name) {
        // Returns null at once when no views exist, for temporary names, and for the SYS schema.
        if (database.views.isEmpty() || name.charAt(0) == '#' || name.startsWith("SYS.")) {
            return null;
        }

        String refUser;
        ViewDefinition view = (ViewDefinition) database.views.get(name);
        // The effective user is used, so nested operations resolve aliases as DBA.
        if ((refUser = getUser()) != null) {
            if (view == null) {
                // Search the alias qualified with the user or its groups.
                do {
                    // An unqualified alias is tried as user.name, then under each parent group.
                    // Example: user U1 in group G1 asking for "T" tries "U1.T", then "G1.T", and
                    // so on up the group chain.
                    view = (ViewDefinition) database.views.get(refUser + "." + name);
                    if (view != null) {
                        return view;
                    }
                } while ((refUser = getParentUser(refUser)) != null);
            } else {
                // Filter aliases by owner.
                do {
                    // A name found as given is returned only when its schema is the user or one of
                    // the user's ancestor groups.
                    if (refUser.equals(view.getSchema())) {
                        return view;
                    }
                } while ((refUser = getParentUser(refUser)) != null);
            }
        }
        return null;
    }

    /**
     * DBA is the root of the group chain: for DBA the walk in resolveAlias stops.
     */
    private String getParentUser(String user) {
        return user.equals("DBA") ? null : getUserManager().getParentGroup(user);
    }

    // ------------------------------------------------------------------------
    // Tables.
    // ------------------------------------------------------------------------

    /**
     * Returns the cursor of a table, opening it the first time it is used
     * in the session.
     *
     * @param name Table or alias name.
     */
    public TableCursor openTable(String name) throws IOException {
        // The cursor is cached under the table's full name, so an alias, a qualified and an
        // unqualified name of the same table share one cursor.
        Table table = getHandleOrThrow(name);
        TableHandle handle = table.getHandle();

        String ref = table.getSchema().getFullName();
        TableCursor data = (TableCursor) tables.get(ref);
        if (data == null) {
            data = table.openWatchedCursor(options);
            tables.put(ref, data);
            // When storage is configured and the session is not in beginWrite mode, the handle
            // holds a cursor from the first open; closeTableHandle and releaseAllCursors release
            // it.
            if (database.storage != null && !locked && handle != null) {
                handle.holdCursor();
            }
        }
        return data;
    }

    /**
     * Stores the metadata of the newly created table.
     *
     * @param metadata    Metadata to store.
     * @param trivialList Table header.
     */
    private void initTable(TableDefinition metadata, IntList trivialList) throws IOException {
        // Stores the metadata rows, then updates the child-table sets of every table the new
        // definition references.
        TableCommands.saveMetadata(this, metadata, trivialList);
        notifyDependents(metadata);
    }

    /**
     * Each table referenced through a foreign key recomputes its child tables from the full
     * schema; a self-reference uses the given definition instead of a lookup.
     */
    private void notifyDependents(TableDefinition table) {
        Collection tables = database.schema.getTables();
        String name = table.getFullName();
        for (String name2 : (HashSet<String>) table.getReferencedTables()) {
            TableDefinition table2 = name.equals(name2) ? table : getTableDefinition(name2);
            table2.updateChildTables(tables);
        }
    }

    public void createTable(TableDefinition metadata) throws IOException {
        // prepareDdl runs before readLock is taken and may checkpoint.
        prepareDdl();
        try (LockGuard fr = database.readLock.lock()) {
            // copyOnWrite must precede any schema change made under this lock.
            copyOnWrite();
            String name = metadata.getFullName();
            if (metadata.isTemporary()) {
                throw new DbException();
            }
            if (database.tables.containsKey(name)) {
                throw new TableExistsException(name);
            }

            // The empty list is filled when the handle is created and then stored by initTable as
            // the table header.
            IntList colsTree = new IntList();
            TableHandle handle = new TableHandle(database.pager, database.cache, metadata, colsTree, database.lockTable);

            database.tables.put(name, handle);
            database.schema.add(metadata);
            initTable(metadata, colsTree);
        }
    }

    /**
     * Temporary tables live only in this session, each with its own cache of 32 entries; a
     * non-temporary definition is rejected.
     */
    public void createTempTable(File file, TableDefinition metadata) throws IOException {
        if (!metadata.isTemporary()) {
            throw new DbException();
        }

        String name = metadata.getTableName();
        if (tempTables.containsKey(name)) {
            throw new TableExistsException(name);
        }

        Table table = new Table(file, new BoundedCache(32), metadata);
        // The containsKey check above already rejects duplicates, so a previous value here is
        // unexpected.
        if (tempTables.put(name, table) != null) {
            throw new AssertionError();
        }
        // Opening the cursor now puts the name into the tables map; countTempRows later reads this
        // cursor.
        openTable(name); // Reserve its name
    }

    /**
     * Idle means no pins held and nothing logged; requireIdle rejects DDL, checkpoints and user or
     * view administration otherwise.
     */
    public boolean isIdle() {
        return pinnedPages.isEmpty() && journalSize() == 0;
    }

    public void requireIdle() {
        if (!isIdle()) {
            throw new DbException("Para utilizar las sentencias de definición de bases de datos (CREATE,ALTER,DROP...), realizar CHECKPOINT y administrar usuarios, permisos y vistas, el registro de transacción debe estar vacío.");
        }
    }

    /**
     * checkWritable also guarantees a journal. In exclusive mode the method returns at once,
     * skipping the checkpoint, the storage checkpoint and journal start.
     */
    private void prepareDdl() throws IOException {
        checkWritable();

        if (exclusive) {
            return;
        } else if (!journal.isClean()) {
            // A journal with pending changes forces a checkpoint, which fails while any session is
            // in beginWrite mode.
            if (!checkpoint()) {
                throw new DbException("No se puede hacer checkpoint antes de la sentencia de definición porque hay algún acceso a la base de datos en modo checkpoint.");
            }
        }

        checkpointAll();
        journal.ensureStarted();
    }

    private void copyOnWrite() {
        // When the schema object is flagged as cached, it is replaced by new Schema(old) and the
        // flag cleared, so the following changes go to a new object rather than to the one
        // previously in database.schema.
        if (database.schemaCached) {
            database.schema = new Schema(database.schema);
            database.schemaCached = false;
        }
    }

    /**
     * Closes the user's access to the table before making any changes.
     */
    private void closeTableHandle(String ref) throws IOException {
        // The session's own cursor is removed and closed first.
        TableCursor data = (TableCursor) tables.remove(ref);
        if (data != null) {
            data.close();
        }
        TableHandle handle = (TableHandle) database.tables.get(ref);
        // The read cursor the handle holds (see openTable) is let go too: in exclusive mode no
        // checkpoint releases it before the change.
        if (handle != null) {
            handle.releaseCursor();
        }
        // Pending writes on the table make the change fail after the cursors have been closed.
        if (handle != null && handle.getTable().hasPendingWrites()) {
            throw new DbException("La tabla '" + ref + "' está abierta.");
        }
    }

    /**
     * The name is resolved through aliases and then replaced by the full name before closing and
     * reindexing.
     */
    public void truncateTable(String name) throws IOException {
        prepareDdl();
        try (LockGuard fr = database.readLock.lock()) {
            copyOnWrite();
            TableDefinition meta = getTableDefinition(name);
            name = meta.getFullName();
            if (meta.isTemporary()) {
                throw new NoSuchTableException(name);
            }

            closeTableHandle(name);

            TableHandle handle = (TableHandle) database.tables.get(name);
            // The handle is reindexed and then its stored metadata deleted and saved again.
            handle.reindex();
            rebuildTable(handle);
        }
    }

    /**
     * Access to the table is closed before the temporary and SYS checks, so a rejected change
     * still leaves its cursor closed.
     */
    public void alterTable(TableDefinition alteredTable) throws IOException {
        prepareDdl();
        try (LockGuard fr = database.readLock.lock()) {
            copyOnWrite();
            String name = alteredTable.getFullName();
            closeTableHandle(name);

            if (alteredTable.isTemporary()) {
                throw new NoSuchTableException(name);
            } else if (alteredTable.getSchema().equals("SYS")) {
                throw new AccessDeniedException();
            }

            // The previous definition is read before the schema entry is swapped, so
            // notifyDependents updates the tables referenced by the old foreign keys.
            TableDefinition previous = getTableDefinition(name);
            TableHandle handle = (TableHandle) database.tables.get(name);

            handle.alter(alteredTable);
            database.schema.remove(name);
            database.schema.add(alteredTable);

            rebuildTable(handle);
            notifyDependents(previous);
        }
    }

    /**
     * The metadata rows are deleted first, then the handle is removed and dropped and the schema
     * entry removed, so notifyDependents recomputes child sets from a schema without this table.
     */
    public void dropTable(String name) throws IOException {
        prepareDdl();
        try (LockGuard fr = database.readLock.lock()) {
            copyOnWrite();
            TableDefinition meta = getTableDefinition(name);
            if (meta.isTemporary()) {
                throw new NoSuchTableException(name);
            }

            name = meta.getFullName();
            closeTableHandle(name);

            TableDropper.deleteTableMetadata(this, meta);
            ((TableHandle) database.tables.remove(name)).drop();
            database.schema.remove(name);

            notifyDependents(meta);
        }
    }

    /**
     * Returns the row count of the session cursor that createTempTable opened, compacting the
     * table when it holds rows.
     */
    public int countTempRows(String name) throws IOException {
        assert name.charAt(0) == '#';

        Table table = (Table) tempTables.get(name);
        if (table == null) {
            throw new NoSuchTableException(name);
        }

        int count = ((TableCursor) tables.get(name)).rowCount();
        if (count > 0) {
            table.compact();
        }
        return count;
    }

    /**
     * closeTempTable throws for an unknown name, so the map entry is removed only for an existing
     * table.
     */
    public void dropTempTable(String name) throws IOException {
        assert name.charAt(0) == '#';
        closeTempTable(name);
        tempTables.remove(name);
    }

    /**
     * Closes the session cursor for the temporary table before dropping it.
     */
    private void closeTempTable(String ref) throws IOException {
        Table table = (Table) tempTables.get(ref);
        if (table == null) {
            throw new NoSuchTableException(ref);
        }

        closeTableHandle(ref);
        table.drop();
    }

    /**
     * Deletes the stored metadata of the table and stores it again.
     *
     * @param handle Table handle.
     */
    private void rebuildTable(TableHandle handle) throws IOException {
        // The current header is taken from the table before its metadata rows are deleted and
        // saved again.
        Table table = handle.getTable();
        TableDefinition metadata = table.getSchema();

        TableDropper.deleteTableMetadata(this, metadata);
        initTable(metadata, table.getHeader());
    }

    /**
     * For each foreign key of the row's table, the referenced primary-key row is locked
     * non-shared; held grants are collected and returned, or null when none was held.
     */
    public ArrayList selectRows(Row row) throws IOException {
        TableDefinition table = row.getTable();
        int keys = table.getForeignKeyCount();
        ArrayList pins = null;
        Grant pin = null;
        boolean ok = true;

        try {
            for (int j = 0; j < keys; j++) {
                ForeignKey fk = table.getForeignKey(j);
                TableCursor scan = openTable(fk.getRefQualifiedName());
                IndexDefinition src = fk.getColumns();
                IndexDefinition ref = scan.getTable().getPrimaryKey().getColumns();

                assert fk.getColumnCount() == ref.fieldCount();

                // A null key means this foreign key needs no lock and is skipped.
                Key key = row.diffCondition(null, src, ref);
                if (key != null) {
                    pin = scan.lockRow(false, key);
                    if (pin.isHeld()) {
                        if (pins == null) {
                            pins = new ArrayList<>(keys);
                        }
                        pins.add(pin);
                    }
                    // Once in the list the grant belongs to the list, so it is cleared to avoid a
                    // second release in finally.
                    pin = null;
                }
            }
            // ok turns false only when the loop finishes; on any exception the finally block
            // releases the in-flight grant and every collected grant, while on success the caller
            // owns the list.
            ok = false;
            return pins;
        } finally {
            if (pin != null) {
                pin.release();
            }
            if (ok) {
                LockManager.releaseAll(pins);
            }
        }
    }

    /**
     * Like selectRows, but b's key differences are used, the referenced row must exist, and its
     * primary-key values are copied into a's foreign-key columns.
     */
    public ArrayList joinRows(Row a, Row b) throws IOException {
        TableDefinition table = a.getTable();
        assert b == null || table == b.getTable();

        int keys = table.getForeignKeyCount();
        ArrayList pins = null;
        Grant pin = null;
        boolean ok = true;

        try {
            for (int j = 0; j < keys; j++) {
                ForeignKey fk = table.getForeignKey(j);
                TableCursor scan = openTable(fk.getRefQualifiedName());
                IndexDefinition src = fk.getColumns();
                IndexDefinition ref = scan.getTable().getPrimaryKey().getColumns();

                int fields = fk.getColumnCount();
                assert fields == ref.fieldCount();

                Key key = a.diffCondition(b, src, ref);
                if (key != null) {
                    pin = scan.lockRow(false, key);

                    // Obtener su registro referenciado.
                    Row a2 = scan.findMatch(key);
                    // Example: a two-column key with values 10 and 3 is reported as "10, 3".
                    if (a2 == null) {
                        StringBuilder log = new StringBuilder();
                        log.append(key.get(0));
                        for (int i = 1; i < fields; i++) {
                            log.append(", " + key.get(i));
                        }
                        throw new MessageException("No se ha encontrado el registro referenciado en '" + fk.getRefQualifiedName() + "': " + log);
                    }

                    // Copiar columnas al registro actual.
                    for (int i = 0; i < fields; i++) {
                        // Values are read by the key's column index in the referenced row and
                        // written at the foreign-key column position of a.
                        Object v = a2.getValue(key.getColumnIndex(i));
                        a.setValue(src.getColumnPosition(i), v, false);
                    }

                    if (pin.isHeld()) {
                        if (pins == null) {
                            pins = new ArrayList<>(keys);
                        }
                        pins.add(pin);
                    }
                    // The grant is handed to the list before it is cleared, so finally only
                    // releases a grant still in flight.
                    pin = null;
                }
            }
            ok = false;
            return pins;
        } finally {
            if (pin != null) {
                pin.release();
            }
            if (ok) {
                LockManager.releaseAll(pins);
            }
        }
    }

    public ArrayList selectAll(Row row) throws IOException {
        return joinRows(row, null);
    }

    /**
     * Same lookup and copy as joinRows, but without locking or collecting grants.
     */
    public void updateReferenced(Row a, Row b) throws IOException {
        TableDefinition table = a.getTable();
        assert b == null || table == b.getTable();

        int keys = table.getForeignKeyCount();

        for (int j = 0; j < keys; j++) {
            ForeignKey fk = table.getForeignKey(j);
            TableCursor scan = openTable(fk.getRefQualifiedName());
            IndexDefinition src = fk.getColumns();
            IndexDefinition ref = scan.getTable().getPrimaryKey().getColumns();

            int fields = fk.getColumnCount();
            assert fields == ref.fieldCount();

            Key key = a.diffCondition(b, src, ref);
            if (key != null) {
                // Obtener su registro referenciado.
                Row a2 = scan.findMatch(key);
                if (a2 == null) {
                    StringBuilder log = new StringBuilder();
                    log.append(key.get(0));
                    for (int i = 1; i < fields; i++) {
                        log.append(", " + key.get(i));
                    }
                    throw new MessageException("No se ha encontrado el registro referenciado en '" + fk.getRefQualifiedName() + "': " + log);
                }

                // Copiar columnas al registro actual.
                for (int i = 0; i < fields; i++) {
                    Object v = a2.getValue(key.getColumnIndex(i));
                    a.setValue(src.getColumnPosition(i), v, false);
                }
            }
        }
    }

    public void updateRows(Row row) throws IOException {
        updateReferenced(row, null);
    }

    /**
     * Locks, shared, the key of each unique index not marked modified in the row's own table.
     */
    public ArrayList selectIndexed(Row a, Row b) throws IOException {
        TableDefinition table = a.getTable();
        assert b == null || table == b.getTable();

        TableCursor scan = openTable(table.getFullName());
        int trees = table.treeCount();
        ArrayList pins = null;
        Grant pin = null;
        boolean ok = true;

        try {
            for (int idx = 0; idx < trees; idx++) {
                IndexDefinition src = table.getTree(idx);
                if (!src.isUnique() || src.isModified()) {
                    continue;
                }
                // Starts at column 0 of the index; a null key means the index needs no lock.
                Key key = a.diffConditionOnIndex(b, src, 0);
                if (key != null) {
                    pin = scan.lockRow(true, key);
                    if (pin.isHeld()) {
                        if (pins == null) {
                            pins = new ArrayList<>(trees);
                        }
                        pins.add(pin);
                    }
                    pin = null;
                }
            }
            ok = false;
            return pins;
        } finally {
            if (pin != null) {
                pin.release();
            }
            if (ok) {
                LockManager.releaseAll(pins);
            }
        }
    }

    public ArrayList selectIndexedAll(Row row) throws IOException {
        return selectIndexed(row, null);
    }

    /**
     * Returns true when any child table has a foreign key pointing to pkTable whose index holds an
     * entry starting with the given key.
     */
    public boolean isReferenced(TableDefinition pkTable, Key foreignKey) throws IOException {
        String pk = pkTable.getFullName();

        for (String fk : (TreeSet<String>) pkTable.getChildTables()) {
            TableCursor scan = openTable(fk);
            TableDefinition fkTable = scan.getTable();
            int keys = fkTable.getForeignKeyCount();

            for (int j = 0; j < keys; j++) {
                ForeignKey fkSchema = fkTable.getForeignKey(j);
                if (fkSchema.getRefQualifiedName().equals(pk)) {
                    IndexDefinition colsFk = fkSchema.getColumns();
                    // The foreign-key index cursor is positioned at or after the key; only a
                    // prefix match counts.
                    TreeIterator it = scan.indexCursor(colsFk.getTreeNumber());

                    // Buscar la clave foránea dentro de sus colIdx.
                    it.seekNear(new Key(colsFk, foreignKey), true);
                    if (it.hasCurrent() && it.getCurrent().hasPrefix(foreignKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The next getUserManager call rebuilds the permission manager from the SYS tables.
     */
    public void clearUserCache() {
        try (LockGuard fr = database.readLock.lock()) {
            database.permissions = null;
        }
    }

    public void checkGroupAssignment(String user, String group) {
        if (group != null) {
            getUserManager().checkGroupAssignment(user, group);
        }
    }

    // ------------------------------------------------------------------------
    // Privileges
    // ------------------------------------------------------------------------

    public void verifyPassword(String user, String password) {
        // The user manager is consulted only when PermissionManager.isPasswordWrong returns true;
        // this form always passes true for checkPassword.
        if (PermissionManager.isPasswordWrong(true, user, password)) {
            getUserManager().verifyPassword(true, user, password);
        }
    }

    /**
     * Checks the effective user, which is DBA during a nested operation.
     */
    public void verifyPassword(boolean checkPassword, String password) {
        String user = getUser();
        if (PermissionManager.isPasswordWrong(checkPassword, user, password)) {
            getUserManager().verifyPassword(checkPassword, user, password);
        }
    }

    /**
     * The user manager is asked only when PermissionManager.needsPrivilegeCheck returns true for
     * the effective user, command and schema.
     */
    public void checkPrivilege(String command, String schema, String table) {
        String currentUser = getUser();
        if (PermissionManager.needsPrivilegeCheck(currentUser, command, schema)) {
            getUserManager().checkPrivilege(currentUser, command, schema, table);
        }
    }

    public void checkColumnPrivilege(String command, String schema, String table, String column) {
        String grantee = getUser();
        if (PermissionManager.needsPrivilegeCheck(grantee, command, schema)) {
            getUserManager().checkColumnPrivilege(grantee, command, schema, table, column);
        }
    }

    // ------------------------------------------------------------------------
    // Procedures and aliases.
    // ------------------------------------------------------------------------

    /**
     * Returns the JDBC context of this session, creating it on first use.
     */
    protected ConnectionSession getJdbcContext() {
        // Created on first use and kept until close(); getUser() is read at that moment, so a
        // context created during a nested operation carries DBA.
        if (jdbcContext == null) {
            jdbcContext = new ConnectionSession(properties, getName(), getUser(), getSelfRef());
        }
        return jdbcContext;
    }

    /**
     * Returns a procedure.
     */
    public SqlSession findProcedure(String name) throws IOException {
        // Built-in procedures win over those stored in SYS.PROCEDURES; any exception or
        // AssertionError while attaching the JDBC connection is wrapped in DbException.
        SqlSession proc = findBuiltinProcedure(name);
        if (proc == null) {
            proc = loadStoredProcedure(name);
        }

        try {
            proc.attach(getJdbcContext().getConnection());
            return proc;
        } catch (AssertionError | Exception ex) {
            throw new DbException(ex);
        }
    }

    private SqlSession findBuiltinProcedure(String name) {
        // A null class means no built-in exists and the stored procedures are searched; an
        // instance is created with no arguments.
        Class procedure = XDriver.getProcedure(name);
        if (procedure == null) {
            return null;
        }

        try {
            return (SqlSession) Diagnostics.instantiate(procedure, new Object[0]);
        } catch (AssertionError | Exception ex) {
            throw new DbException(ex);
        }
    }

    /**
     * Loads the procedure from SYS.PROCEDURES when it is not a built-in procedure.
     */
    private SqlSession loadStoredProcedure(String fullName) throws IOException {
        TableCursor scan = openTable("SYS.PROCEDURES");
        TableDefinition table = scan.getTable();
        // The key sets only the first primary-key column, to the full procedure name.
        Key key = new Key(table.getPrimaryKey().getColumns());
        key.set(0, fullName);
        key.freeze();

        // The row grant is released right after the lookup instead of being queued on the session
        // stack.
        Grant found = scan.lockRow(false, key);
        Row row;
        try {
            row = scan.findMatch(key);
        } finally {
            found.release();
        }

        // A missing row raises NoSuchProcedureException.
        if (row == null) {
            throw new NoSuchProcedureException(fullName);
        }

        ScriptJdbcBridge handler = new ScriptJdbcBridge();
        // The PROSCRIPT column text becomes the script of a new bridge, whose current state is
        // returned.
        handler.setScript((String) row.getValue(table.getColumnPosition("PROSCRIPT")));
        return handler.currentState();
    }

    /**
     * Views are keyed by their full name; removeAlias builds that key as owner.alias.
     */
    public void addAlias(String user, String alias, String tableSchema, String tableName, String tableHost, Options hosts) {
        try (LockGuard fr = database.readLock.lock()) {
            ViewDefinition view = new ViewDefinition(user, alias, tableSchema, tableName, tableHost, hosts);
            database.views.put(view.getFullName(), view);
        }
    }

    public void removeAlias(String ownerName, String alias) {
        try (LockGuard fr = database.readLock.lock()) {
            database.views.remove(ownerName + "." + alias);
        }
    }

    /**
     * Statements are stored in slots and addressed by the returned index; each receives the
     * session's weak reference.
     */
    public int addStatement(DataReader request) {
        return statements.add(new StatementRunner(selfRef, request));
    }

    public int addBatchStatement(DataReader request) throws IOException {
        return statements.add(new BatchStatement(selfRef, request));
    }

    public StatementRunner getStatement(int pos) {
        // A null slot means a closed or unknown index.
        StatementRunner obj = (StatementRunner) statements.get(pos);
        if (obj == null) {
            throw new StatementNotFoundException();
        }
        return obj;
    }

    public void closeStatement(int pos) {
        // The slot is freed first; a missing statement raises StatementNotFoundException, and an
        // existing one is closed in finally.
        StatementRunner stmt = (StatementRunner) statements.removeAt(pos);
        try {
            if (stmt == null) {
                throw new StatementNotFoundException();
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Backed by the catalog of the permission manager, which is built on first use.
     */
    public UserRegistry getTriggerRegistry() {
        return getUserManager().getCatalog();
    }

    private PermissionManager getUserManager() {
        try (LockGuard fr = database.readLock.lock()) {
            // The permission manager is built once per database under the read lock and cached in
            // database.permissions. clearUserCache forces a rebuild on the next call.
            if (database.permissions == null) {
                try {
                    // These cursors are cached in this session's tables map like any other table;
                    // an IOException while opening them is rethrown unchecked.
                    TableCursor wrsUsers = openTable("SYS.USERS");
                    TableCursor wrsGrants = openTable("SYS.TABGRANTS");
                    TableCursor wrsPrivileges = openTable("SYS.COLGRANTS");

                    // The first build also stores its catalog in database.catalog, and later
                    // rebuilds reuse that catalog.
                    if (database.catalog == null) {
                        database.permissions = new PermissionManager(database.name, wrsUsers, wrsGrants, wrsPrivileges);
                        database.catalog = database.permissions.getCatalog();
                    } else {
                        database.permissions = new PermissionManager(database.catalog, wrsUsers, wrsGrants, wrsPrivileges);
                    }
                } catch (IOException ex) {
                    throw Diagnostics.toRuntimeException(ex);
                }
            }
            return database.permissions;
        }
    }

    public WeakReference getSelfRef() {
        return selfRef;
    }

    // ------------------------------------------------------------------------
    // Storage
    // ------------------------------------------------------------------------

    private void releaseAllCursors() throws IOException {
        // Releases the cursor each handle holds for storage (see openTable).
        for (TableHandle handle : (Collection<TableHandle>) database.tables.values()) {
            handle.releaseCursor();
        }
    }

    /**
     * Held cursors are released before storage syncs or checkpoints the database; without storage
     * nothing happens.
     */
    private void syncAll() throws IOException {
        if (database.storage != null) {
            releaseAllCursors();
            database.storage.syncDatabase(database.name);
        }
    }

    final void checkpointAll() throws IOException {
        if (database.storage != null) {
            releaseAllCursors();
            database.storage.checkpointDatabase(database.name);
        }
    }

    /**
     * The relative path is passed where checkpointAll passes the database name.
     */
    public void checkpointFile(String relPath) {
        if (database.storage != null) {
            database.storage.checkpointDatabase(relPath);
        }
    }

    private void repairFiles() throws IOException {
        // Returns when there is no storage, or it is unavailable, not writable or locked for this
        // database.
        if (database.storage == null || !database.storage.isAvailable() || !database.storage.isWritable() || database.storage.isLocked(database.name)) {
            return;
        }

        // Three files are uploaded and two deleted before finishRepair is called.
        database.storage.upload(resolveDataFile("BD4.ok"));
        database.storage.upload(resolveDataFile("WAL.dat"));
        database.storage.upload(resolveDataFile("PAGES.map"));

        database.storage.delete(resolveDataFile("PAGES.dat"));
        database.storage.delete(resolveDataFile("BD4.version"));
        database.storage.finishRepair(database.name);

        // Synchronize the files from a system session.
        try (DatabaseSession session = database.createConnection(database.schema, "DBA", null, null, "sync")) {
            // The temporary session named "sync" is opened as DBA with null properties, so it
            // prints nothing and registers no host; closing it runs the normal close() path and
            // decrements openCount.
            database.storage.attach(session);
            database.storage.flush();
        }
    }

    private File resolveDataFile(String fn) {
        // Example: for database "acc" and file "WAL.dat" the path is getJarDir() followed by
        // "home", the separator, "acc", the separator and "WAL.dat".
        return new File(DataDirectory.getJarDir() + "home" + File.separator + database.name + File.separator + fn);
    }
}
