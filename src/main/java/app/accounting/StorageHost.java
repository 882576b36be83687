/*
 * Keeps a remote replica in step with the local data directory over a socket, using two background
 * tasks. Under stateLock, database pages and edit messages are encoded into the outgoing queue for
 * the WalWriter dispatcher. Under queueLock, file uploads, deletes, backups, reboots and wait
 * markers go into pendingOps for the SyncWorker. openFiles decides which edit messages are sent at
 * all, and lastPath lets a repeated path go out as an empty string. The expected order is
 * configure or register, then start, setReady, and finally startDispatcher and startWorker with a
 * pool; a failed send logs the error and close() tears both tasks down.
 */
package app.accounting;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lib.util.ArrayDeque;
import lib.util.Diagnostics;
import lib.util.MonitorLock;
import lib.util.Mutex;

public final class StorageHost implements AutoCloseable {

    /**
     * SyncWorker's constructor reads these to open the connection and send the timeout; a null
     * host means configure() has not run.
     */
    String host;
    int port, timeout;

    /**
     * A non-null worker means start() succeeded; the shutdown methods clear both fields under
     * their locks.
     */
    private volatile SyncWorker worker;
    private volatile WalWriter dispatcher;
    /**
     * Only startWorker and startDispatcher set these, and shutdown clears them; while workerFuture
     * is null the queue methods do not signal.
     */
    private volatile Future workerFuture, dispatcherFuture;

    /**
     * notifyChanged runs this listener.
     */
    private final Runnable changeListener;
    /**
     * The worker runs this when its loop ends, however it ends.
     */
    final Runnable onStop;

    /**
     * Maps a path, or the keys "BACKUP" and "REBOOT", to an op code, guarded by queueLock. A
     * LinkedHashMap keeps first-insertion order, so a second op for a queued path replaces the
     * code in place. Example: an upload then a delete of x, both before the worker runs, leave one
     * entry with code 30 at x's original position.
     */
    final Map pendingOps = new LinkedHashMap();
    /**
     * Holds the paths whose sync marker the worker has confirmed, guarded by waitLock; syncAndWait
     * removes its own path.
     */
    final Set completedPaths = new HashSet();
    /**
     * Holds encoded messages for the dispatcher, guarded by stateLock.
     */
    final ArrayDeque outgoing = new ArrayDeque();

    /**
     * Maps each registered path to whether it is open, guarded by stateLock; for a path missing
     * here, claimOp drops every message.
     */
    private final Map openFiles = new HashMap();

    final Mutex stateLock = new Mutex();
    final Mutex waitLock = new Mutex();
    final Mutex queueLock = new Mutex();

    /**
     * The last path written into a message, used by dedupPath and guarded by stateLock.
     */
    private String lastPath;

    /**
     * setReady sets this and shutdownWorker clears it, both under queueLock; while it is false,
     * queueFile, syncAndWait, queueBackup and reboot return without queuing anything.
     */
    boolean ready;

    /**
     * The static block below registers this file for deletion when the JVM exits normally.
     */
    static final File syncFile = new File(DataDirectory.getJarDir() + "sync.dat");

    static { syncFile.deleteOnExit(); }

    public StorageHost(Runnable changeListener, Runnable onStop) {
        this.changeListener = changeListener;
        this.onStop = onStop;
    }

    public void configure(String host, int port, int timeout) {
        // Closing first stops the running tasks, so they never run against the new address.
        close();
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public boolean isConfigured() { return host != null; }

    public void start() throws IOException {
        // If SyncWorker's constructor throws, worker stays null and no dispatcher is created, so
        // isRunning stays false.
        close();
        worker = new SyncWorker(this);
        dispatcher = new WalWriter(this);
    }

    public boolean isRunning() { return worker != null; }
    public String getHost() { return host; }

    /** Se ha registrado una réplica en host:port; los cambios se le envían a partir de start(). */
    public void register(String host, int port, int timeout) throws IOException {
        configure(host, port, timeout);
        start();
    }

    // Nombres con los que las sesiones de una base de datos (DatabaseSession) piden estas operaciones.
    public boolean isAvailable() { return isRunning(); }
    public boolean isWritable() { return ready; }
    public boolean isLocked(String name) { return isTracked(name); }
    public void upload(File file) { queueUpload(file); }
    public void delete(File file) { queueDelete(file); }
    public void attach(DatabaseSession session) throws IOException { receiveFrom(session); }
    /** Al cerrarse la base de datos, que ha pasado su WAL al histórico, la réplica recibe sus páginas. */
    public void syncDatabase(String name) { checkpointDatabase(name); }
    public void finishRepair(String name) throws InterruptedIOException { syncAndWait(name); }
    /**
     * A null history is sent as an empty string.
     */
    public void archive(String name, long timestamp, String history) { sendMeta(name, timestamp, history == null ? "" : history); }

    /** Copia en la réplica el directorio de la base de datos, si hay réplica. */
    public void checkpointDatabase(String relativePath) {
        // A failure is logged and closes the whole host, not just this path's sync.
        if (isRunning()) {
            try {
                syncPath(relativePath);
            } catch (Throwable e) { handleError(relativePath, e); }
        }
    }

    /** Espera a que el WalWriter haya enviado todo lo pendiente. */
    public void flush() throws InterruptedIOException {
        // The loop rechecks every 100 ms, so it ends even without a signal once the queue is empty
        // or close() clears the dispatcher.
        try (MonitorLock lock = stateLock.lock()) {
            while (dispatcher != null && !outgoing.isEmpty()) lock.await(100);
        } catch (InterruptedException cause) {
            throw Diagnostics.toInterruptedIOException(cause);
        }
    }

    public void syncPath(String relativePath) throws IOException {
        syncFiles(relativePath, null, null);
    }

    public void syncFiles(String relativePath, Set<String> allowedFiles,
                          FileVisitor listener) throws IOException {
        // The guard closes the worker's connection unless release() is reached, so a failed directory
        // sync leaves no half-used socket. Throws NullPointerException if start() has not been
        // called. The worker's thread uses the same connection, so one of them at a time.
        synchronized (worker.connection) {
        try (CloseGuard c = new CloseGuard(worker.connection)) {
            DataReader reader = worker.connection.getReader();
            DataWriter out = worker.connection.getWriter();
            // The relative path is appended directly to the jar directory string.
            File localDir = new File(DataDirectory.getJarDir() + relativePath);
            DirectorySync sync;
            sync = new DirectorySync(reader, out, localDir, allowedFiles);
            sync.setListener(listener);
            sync.sync();
            c.release();
        }
        }
    }

    public void receiveFrom(DatabaseSession session) throws IOException {
        // active records whether the session had a log to replay; it decides both the flag stored
        // in openFiles and the final transaction reset.
        boolean active = false; long prev = 0;
        try (WalReader log = WalReader.open(session)) {
            // When open returns null, no locks are taken and the session is registered as closed.
            if (log != null) {
                session.acquireAllLocks();
                active = true;
                session.syncDisk();
                try {
                    while(true) {
                        // Each message is queued for the dispatcher; the loop ends only when the
                        // reader throws EOFException, which is followed by one last ping.
                        handleMessage(log);
                        // Mientras llegan mensajes, enviar un ping como mucho cada 5000 ms.
                        long now = System.currentTimeMillis();
                        if (now - prev > 5000) {
                            worker.sendPing();
                            prev = System.currentTimeMillis();
                        }
                    }
                } catch (EOFException e) { worker.sendPing(); }
            }
            // Example: a session with no log is stored as false, while a replayed one is stored as
            // true, which claimOp then treats as already open.
            try (MonitorLock lock = stateLock.lock()) {
                String name = session.getName();
                openFiles.put(name, active);
            }
        } finally { if (active) session.resetTransaction(false); }
    }

    private void handleMessage(WalReader log) throws IOException {
        try (MonitorLock lock = stateLock.lock()) {
            // Queues the same way queueOp does, but the page bytes come from the reader, which is
            // given the deduplicated path.
            String path = dedupPath(log.getName());
            outgoing.enqueue(log.readPage(path));
            lock.signal();
        }
    }

    public void sendData(String path, byte[] buffer, int len) {
        // Code 32 also marks a registered but closed file as open in claimOp.
        int code = 32;
        try {
            try (MonitorLock lock = stateLock.lock()) {
                if (claimOp(path, code)) {
                    String sentPath = dedupPath(path);
                    // Counts the tag byte, the path characters plus one byte, and the raw data;
                    // the assert checks this formula against what was written. Example: path
                    // "db/a" with 100 bytes gives 1 + 4 + 1 + 100 = 106.
                    int size = 1 + sentPath.length() + 1 + len;
                    FixedByteArrayOutput baos;
                    baos = new FixedByteArrayOutput(size);
                    baos.writeTag(code);
                    baos.writeString(sentPath);
                    baos.writeRawBytes(buffer, 0, len);
                    assert size == baos.getCount();
                    outgoing.enqueue(baos.getBuffer());
                    lock.signal();
                }
            }
        } catch (Throwable e) { handleError(path, e); }
    }

    public void sendMeta(String path, long m, String name) {
        try {
            int code = 36;
            try (MonitorLock lock = stateLock.lock()) {
                if (claimOp(path, code)) {
                    String sentPath = dedupPath(path);
                    // Here the long takes 8 bytes, and the name counts its characters plus one
                    // byte, like the path.
                    int size = 1 + sentPath.length() + 1 + 8 + name.length() + 1;
                    FixedByteArrayOutput baos;
                    baos = new FixedByteArrayOutput(size);
                    baos.writeTag(code);
                    baos.writeString(sentPath);
                    baos.writeLong(m);
                    baos.writeString(name);
                    assert size == baos.getCount();
                    outgoing.enqueue(baos.getBuffer());
                    lock.signal();
                }
            }
        } catch (Throwable e) { handleError(path, e); }
    }

    public void markAdded(String path) {
        try (MonitorLock lock = stateLock.lock()) {
            // Registers a new path as closed; registering a path that is already tracked raises
            // AssertionError.
            Object prev = openFiles.put(path, false);
            if (prev != null) throw new AssertionError();
        }
    }

    public boolean isTracked(String key) {
        try (MonitorLock lock = stateLock.lock()) {
            // Nothing counts as tracked while the dispatcher is stopped.
            return dispatcher != null && openFiles.containsKey(key);
        }
    }

    public void beginEdit(String path) { queueOp(path, 33); }
    public void endEdit(String path) { queueOp(path, 34); }
    public void discardEdit(String path) { queueOp(path, 35); }

    public void deleteFile(String path) {
        try (MonitorLock lock = stateLock.lock()) {
            // The discard is queued while the path is still registered, because claimOp drops
            // messages for unknown paths.
            discardEdit(path);
            openFiles.remove(path);
            // Forgetting lastPath makes the next message carry a full path instead of an empty
            // string.
            if (path.equals(lastPath)) lastPath = null;
        }
        // The listener runs after the lock is released.
        notifyChanged();
    }

    public void notifyChanged() { changeListener.run(); }

    /**
     * Builds messages with no payload: the tag byte, the path, and one more byte.
     */
    private void queueOp(String path, int code) {
        try {
            try (MonitorLock lock = stateLock.lock()) {
                if (claimOp(path, code)) {
                    String sentPath = dedupPath(path);
                    int size = 1 + sentPath.length() + 1;
                    FixedByteArrayOutput baos;
                    baos = new FixedByteArrayOutput(size);
                    baos.writeTag(code);
                    baos.writeString(sentPath);
                    assert size == baos.getCount();
                    outgoing.enqueue(baos.getBuffer());
                    lock.signal();
                }
            }
        } catch (Throwable e) { handleError(path, e); }
    }

    // Solo se envían operaciones de archivos registrados:
    // 32 marca el archivo como abierto y 35 lo vuelve a marcar como cerrado.
    private boolean claimOp(String path, int code) {
        // The return value is the state before a 35 and after a 32, so the discard of an open file
        // is still sent. Example for a closed file: 33 is dropped; 32 is sent and opens it; 34 is
        // sent; 35 is sent and closes it; a later 34 is dropped.
        Boolean open;
        if (dispatcher != null && (open = (Boolean) openFiles.get(path)) != null) {
            if (open) {
                if (code == 35) openFiles.put(path, false);
            }
            else if (code == 32) {
                openFiles.put(path, true); open = true;
            }
            return open;
        }
        return false;
    }

    private String dedupPath(String path) {
        String result;
        // Example: endEdit("a") then discardEdit("a") sends "a" and then ""; a message for "b" in
        // between would make the second carry "a" again.
        if (path.equals(lastPath)) result = "";
        else { result = path; lastPath = path; }
        return result;
    }

    public void startDispatcher(ExecutorService pool) {
        // The assert allows one submission per start; shutdownDispatcher clears the future.
        assert dispatcherFuture == null;
        dispatcherFuture = pool.submit(dispatcher);
    }

    public void startWorker(ExecutorService pool) {
        assert workerFuture == null;
        workerFuture = pool.submit(worker);
    }

    public void setReady() {
        // The queue methods ignore every request until this runs.
        try (MonitorLock lock = queueLock.lock()) {
            ready = true;
        }
    }

    public void queueUpload(File file) { queueFile(file, 29); }
    public void queueDelete(File file) { queueFile(file, 30); }

    private void queueFile(File file, int code) {
        try {
            try (MonitorLock lock = queueLock.lock()) {
                if (worker == null || !ready) return;
                // Strips the jar directory's path off the file's path; getPath() on a new File
                // normalises the directory string first.
                String delta = new File(DataDirectory.getJarDir()).getPath();
                String relPath = file.getPath();
                assert relPath.startsWith(delta);
                relPath = relPath.substring(delta.length());
                boolean wasEmpty = pendingOps.isEmpty();
                pendingOps.put(relPath, code);
                // Signals only when the queue goes from empty to non-empty, and only once the
                // worker is submitted; otherwise the worker either is not waiting or will find the
                // entry after its 5000 ms wait.
                if (wasEmpty && workerFuture != null) lock.signal();
            }
        } catch (Throwable cause) { handleError(null, cause); }
    }

    public void syncAndWait(String path) throws InterruptedIOException {
        try (MonitorLock lock = queueLock.lock()) {
            // When not ready, this returns at once without waiting.
            if (worker == null || !ready) return;
            boolean wasEmpty = pendingOps.isEmpty();
            // Code 39 makes the worker get a reply from the replica and then mark this path as
            // done.
            pendingOps.put(path, 39);
            if (wasEmpty && workerFuture != null) lock.signal();
        }
        try {
            // The loop rechecks every 5000 ms; removing the entry lets the same path be waited on
            // again later.
            try (MonitorLock lock = waitLock.lock()) {
                while (!completedPaths.remove(path)) lock.await(5000);
            }
        } catch (InterruptedException cause) {
            throw Diagnostics.toInterruptedIOException(cause);
        }
    }

    public void queueBackup() {
        try (MonitorLock lock = queueLock.lock()) {
            if (worker == null || !ready) return;
            boolean wasEmpty = pendingOps.isEmpty();
            // The fixed key "BACKUP" collapses repeated requests into one until the worker takes
            // it.
            pendingOps.put("BACKUP", 37);
            if (wasEmpty && workerFuture != null) lock.signal();
        }
    }

    public void reboot() throws InterruptedException {
        Future dispatcherTask;
        try (MonitorLock lock = stateLock.lock()) {
            dispatcherTask = dispatcherFuture;
            // Clearing openFiles makes claimOp drop every later edit message.
            openFiles.clear();
        }
        Future workerTask;
        try (MonitorLock lock = queueLock.lock()) {
            // When not ready, this returns before waiting on either task.
            if (worker == null || !ready) return;
            workerTask = workerFuture;
            boolean wasEmpty = pendingOps.isEmpty();
            pendingOps.put("REBOOT", 38);
            if (wasEmpty && workerTask != null) lock.signal();
        }
        // On reply 38 the worker's reboot shuts down the dispatcher and ends its own loop, so the
        // worker is awaited first, then the dispatcher; after that the method pauses one second.
        awaitFuture(workerTask);
        awaitFuture(dispatcherTask);
        Thread.sleep(1000);
    }

    private void awaitFuture(Future future) {
        if (future != null) {
            try {
                // Cancelled or interrupted waits are ignored; a task that failed is rethrown
                // unchecked.
                future.get();
            } catch (CancellationException | InterruptedException ignored) {
            } catch (ExecutionException e) { throw Diagnostics.toRuntimeException(e); }
        }
    }

    private void handleError(String path, Throwable cause) {
        // Any send error stops replication entirely.
        LocalErrorLog.reportErrorFor(path, cause); close();
    }

    void handleFailure(Throwable cause) {
        // Interrupts and cancellations are left unlogged.
        if (!(cause instanceof InterruptedException ||
                cause instanceof CancellationException)) {
            LocalErrorLog.reportError(cause);
        }
    }

    public @Override void close() {
        // The resources close in reverse order, so the dispatcher shuts down before the worker;
        // both run even if the first throws, and every error is swallowed.
        try (AutoCloseable c0 = this::shutdownWorker;
             AutoCloseable c1 = this::shutdownDispatcher) {
        } catch (Throwable ignored) { }
    }

    final void shutdownDispatcher() throws InterruptedException, ExecutionException {
        // The worker thread also calls this, during reboot.
        try (MonitorLock lock = stateLock.lock()) {
            outgoing.clear();
            openFiles.clear();
            // Dropping the queued messages and lastPath means the next run starts with full paths.
            lastPath = null;
            dispatcher = null;
            Future dispatcherTask = dispatcherFuture;
            if (dispatcherTask != null) {
                // The future is cleared before the cancel, so a second shutdown skips it; get()
                // after a successful cancel throws CancellationException, which close() swallows.
                dispatcherFuture = null;
                dispatcherTask.cancel(true);
                dispatcherTask.get();
            }
        }
    }

    private void shutdownWorker() throws InterruptedException, ExecutionException {
        try (MonitorLock lock = queueLock.lock()) {
            // ready is cleared first, so the queue methods stop adding while the worker is
            // cancelled.
            ready = false;
            pendingOps.clear();
            worker = null;
            Future workerTask = workerFuture;
            if (workerTask != null) {
                workerFuture = null;
                workerTask.cancel(true);
                workerTask.get();
            }
        }
    }
}
