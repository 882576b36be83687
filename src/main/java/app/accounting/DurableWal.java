/*
 * Keeps a durable write-ahead log on disk. Transactions build each record with beginRecord and
 * append it with flush, which writes the bytes to the paged log file and, when a replicator is
 * set, sends the same bytes to it. At startup, recover replays the history logs left in the
 * directory in name order and then the current log, redoing only data changes that come before a
 * commit of their transaction. The log file is created on the first record and is archived when
 * the last open transaction ends: it is deleted if nothing changed, otherwise moved to history.
 * The mutex behind acquireLock guards log, clean and the counters, which WalTransaction also reads
 * and writes directly.
 */
package app.accounting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import lib.util.LockHandle;
import lib.util.Mutex;

public final class DurableWal extends WriteAheadLog
{
    /**
     * May be null; every use below checks for null before calling it.
     */
    private final StorageHost   replicator;
    private final String        walName;
    /**
     * Holds exactly one record at a time: beginRecord clears it and flush copies it out and clears
     * it again.
     */
    private final GrowableByteOutput        buffer = new GrowableByteOutput();
    /**
     * Null while no log is open; openLog requires null and archiveWal closes it and sets it back
     * to null.
     */
    PagedFile                   log;
    /**
     * Offset just past the 4-byte header, where both replay passes start reading records.
     */
    private long                logEnd;
    /**
     * Volatile because checkFlushTimeout reads and resets it without taking the lock.
     */
    private volatile long       lastFlush;
    /**
     * Raised by the WalTransaction constructor and lowered by endTransaction; reaching zero
     * archives the log.
     */
    int                         openTxCount;
    /**
     * Bumped on every openLog, so a transaction can tell from its bufferVersion that a new log was
     * opened.
     */
    int                         openCount;
    /**
     * Highest transaction id used in the current log; reset to 0 on archive and raised while
     * replaying.
     */
    int                         txCounter;
    /**
     * Stays true until a data change is logged or replayed; archiveWal deletes a clean log instead
     * of keeping it in history.
     */
    boolean                     clean = true;
    private String              historyName;
    
    private Mutex locks = new Mutex();
    
    public DurableWal(StorageHost replicator, String walName, String dbDir)
    {
        super(dbDir);
        this.replicator = replicator;
        this.walName = walName;
    }
    
    /**
     * Must run before any log is open, because openLog asserts that log is null.
     */
    public void recover(DatabaseSession session) throws IOException
    {
        assert log == null;
        // The current log is renamed aside so each history log can be placed on the WAL path and
        // replayed there.
        File pending = new File(walFile.getPath() + ".pending");
        if (walFile.exists() && !FileUtils.move(walFile, pending))
            throw new IOException("No se ha podido renombrar: " + walFile);
        // History logs sort by their timestamped names, so older logs are replayed first; each one
        // is moved or unpacked onto the WAL path and replayed there. The current log is set aside
        // and replayed last.
        for (File file : listLogFiles())
        {
            if (file.getName().endsWith(".gz"))
                decompress(file);
            else
            {
                assert file.getName().endsWith(".dat");
                if (!FileUtils.move(file, walFile))
                    throw new IOException("No se ha podido renombrar: " + file);
            }
            replayLog(session);
        }
        if (pending.exists())
        {
            if (!FileUtils.move(pending, walFile))
                throw new IOException("No se ha podido renombrar: " + pending);
            replayLog(session);
        }
    }
    
    private File[] listLogFiles()
    {
        // Only names starting with WAL_ and ending in .dat or .gz are taken, which matches the
        // names generateHistoryName produces.
        File[] files = walFile.getParentFile().listFiles((dir, name)
                -> name.startsWith("WAL_") && (name.endsWith(".dat") || name.endsWith(".gz")));
        Arrays.sort(files, (File f1, File f2) -> f1.getName().compareTo(f2.getName()));
        return files;
    }
    
    private void decompress(File gzFile) throws IOException
    {
        // Streams the unpacked bytes onto the WAL path, replacing whatever file is there.
        try (InputStream in = new GZIPInputStream(new FileInputStream(gzFile)))
        {
            try (OutputStream out = new FileOutputStream(walFile))
            {
                byte[] buf = new byte[8192];
                int read;
                long lastTime = System.currentTimeMillis();
                long bytes = 0;
                while ((read = in.read(buf)) != -1)
                {
                    out.write(buf, 0, read);
                    bytes += read;
                    // Progress is printed at most once a second. For example, 5,000,000 bytes
                    // gives 4882 KB; that is over 1024, so it prints 4 MB after integer division.
                    if (System.currentTimeMillis() - lastTime > 1000)
                    {
                        lastTime = System.currentTimeMillis();
                        String scale = " KB";
                        long q = bytes / 1024;
                        if (q > 1024)
                        {
                            scale = " MB";
                            q /= 1024;
                        }
                        System.out.println("Descomprimiendo WAL: " + q + scale);
                    }
                }
            }
        }
        // Reached only after the whole copy succeeded, so a failed unpack keeps the compressed
        // history file.
        FileUtils.delete(gzFile);
    }
    
    public WalTransaction begin(String tableName, String username)
    {
        // The transaction constructor increments openTxCount, so it is created under the lock.
        try (LockHandle c = acquireLock())
        {
            return new WalTransaction(this, tableName, username);
        }
    }
    
    final void endTransaction() throws IOException
    {
        try (LockHandle c = acquireLock())
        {
            openTxCount--;
            assert openTxCount >= 0;
            // The last transaction to close archives the log under a name generated from the
            // current date and time.
            if (openTxCount == 0)
                archiveWal();
        }
    }
    
    private void openLog() throws IOException
    {
        assert log == null;
        log = new PagedFile(walFile);
        openCount++;
    }
    
    final void createLog() throws IOException
    {
        // A leftover file means recovery or archiving did not finish, so the code refuses to write
        // over it.
        if (walFile.exists())
            throw new IOException("Hay que reparar la base de datos.");
        openLog();
        // The replica follows a log from its first record on (ReplicaServer.receiveWal).
        if (replicator != null && replicator.isRunning() && !replicator.isTracked(walName))
            replicator.markAdded(walName);
        DataWriter out = log.startWriting();
        // cabecera: número mágico y versión
        out.writeShort(3028);
        out.writeShort(3);
        // Records start after the two shorts, the same values that readHeader checks.
        logEnd = log.getWriteOffset();
    }

    @Override
    public String archiveWal(String filename) throws IOException
    {
        try (LockHandle c = acquireLock())
        {
            // With no log open there is nothing to archive, and the given name is returned
            // unchanged.
            if (log == null)
                return filename;
            log.close();
            log = null;
            // Table indexes are only valid within one log, and transaction ids restart at 1 in the
            // next log.
            clearIndex();
            txCounter = 0;
            if (clean || !walDir.isDirectory())
            {
                if (!FileUtils.delete(walFile))
                    throw new IOException("No se ha podido borrar el WAL.");
            }
            else
                historyName = filename = moveToHistory(filename);
            clean = true;
            return filename;
        }
    }
    
    private void replayLog(DatabaseSession session) throws IOException
    {
        HashMap<Integer, Long> commits = new HashMap();
        openLog();
        // A log shorter than 8 bytes is not read at all; the session is still checkpointed.
        if (log.getWriteOffset() >= 8)
        {
            readHeader();
            // The first pass fills commits with transaction ids mapped to commit offsets and
            // returns the end of the last readable record; the second pass redoes changes up to
            // that end.
            long writePos = findLastCommit(session, commits);
            redoCommitted(session, commits, writePos);
            // A torn record after the last valid one is cut, so new records follow valid ones.
            if (log.getWriteOffset() > writePos)
                log.truncate(writePos);
        }
        session.checkpoint();
    }
    
    private void readHeader() throws IOException
    {
        DataReader stream = log.seek(0);
        if (stream.readShort() != 3028)
            throw new IOException("Número mágico erróneo.");
        if (stream.readShort() != 3)
            throw new IOException("Versión incorrecta.");
        logEnd = log.getReadOffset();
    }
    
    /**
     * Reads records until any exception is thrown, whether at end of file, on a torn record or on
     * an unknown kind, and returns the offset where that record began. Each commit overwrites the
     * map entry, so a transaction keeps its latest commit offset. Schema records register their
     * table while being parsed here, which rebuilds the index used by the second pass.
     */
    private long findLastCommit(DatabaseSession session, HashMap<Integer, Long> commits)
    {
        String msg = "Comprobando registro WAL... ";
        System.out.println(msg);
        long lastTime = System.currentTimeMillis();
        long readPos = logEnd, endPos = readPos;
        try
        {
            for (;;)
            {
                long now = System.currentTimeMillis();
                if (now - lastTime > 1000)
                {
                    lastTime = now;
                    System.out.println(msg + (readPos / 1024) + " KB");
                }
                WalReplayRecord record = new WalReplayRecord(this, session, log.seek(readPos));
                // New transactions of this log must not reuse an id already in it.
                txCounter = Math.max(txCounter, record.getTxId());
                if (record.hasKind(5)) // commit
                    commits.put(record.getTxId(), readPos);
                else if (!record.isDataChange() && !record.hasKind(1) && !record.hasKind(0) && !record.hasKind(6))
                    throw new IOException();
                readPos = log.getReadOffset();
            }
        }
        catch (Exception ex)
        {
            endPos = readPos;
        }
        return endPos;
    }
    
    /**
     * A data change is redone only if its transaction has a commit later in the log. For example,
     * with an insert at 40 and commit at 90 for transaction 3, the insert is applied, but a change
     * of transaction 4 with no commit is skipped. Applying any change marks the log as not clean,
     * so archiving keeps it.
     */
    private void redoCommitted(DatabaseSession session, HashMap<Integer, Long> commits, long endPos) throws IOException
    {
        String msg = "Rehaciendo transacciones... ";
        System.out.println(msg);
        long endLen = endPos / 1024;
        long lastTime = System.currentTimeMillis();
        long readPos = logEnd;
        try
        {
            while (readPos < endPos)
            {
                long now = System.currentTimeMillis();
                if (now - lastTime > 1000)
                {
                    lastTime = now;
                    long q = readPos / 1024;
                    System.out.println(msg + q + " / " + endLen + " KB");
                }
                WalReplayRecord record = new WalReplayRecord(this, session, log.seek(readPos));
                if (record.isDataChange())
                {
                    Long commitPos = commits.get(record.getTxId());
                    if (commitPos != null && readPos < commitPos)
                    {
                        record.apply(session);
                        clean = false;
                    }
                }
                readPos = log.getReadOffset();
            }
        }
        finally
        {
            // Reached only when reading failed before endPos; the log is cut at the failing record
            // and the exception still propagates.
            if (readPos < endPos)
            {
                System.out.println("¡No se ha podido recuperar todo el WAL!");
                System.out.println("¡WAL truncado al tamaño válido!");
                log.truncate(readPos);
            }
        }
    }
    
    /**
     * Callers write one record into the returned writer and then call flush; opening a record also
     * restarts the flush timeout.
     */
    final DataWriter beginRecord()
    {
        lastFlush = System.currentTimeMillis();
        buffer.reset();
        return buffer;
    }
    
    /**
     * Expects an open log and, in every caller shown, runs with the lock held. Only commit records
     * flush the writer and begin an edit on the replica; other records are appended and sent
     * without that step.
     */
    void flush(boolean hasCommit) throws IOException
    {
        byte[] buf = buffer.getBuffer();
        int len = buffer.getCount();
        DataWriter ostream = log.startWriting();
        ostream.writeRawBytes(buf, 0, len);
        if (hasCommit)
            ostream.flush();
        if (replicator != null)
        {
            replicator.sendData(walName, buf, len);
            if (hasCommit)
                replicator.beginEdit(walName);
        }
        buffer.reset();
    }
    
    protected void forceFlush() throws IOException
    {
        try (LockHandle c = acquireLock())
        {
            // Does nothing while no log is open.
            if (log != null)
                flush(true);
        }
    }
    
    /**
     * Returns true once ten seconds pass with no new record. It then ends the replica edit and
     * restarts the timer, so the next call waits another ten seconds.
     */
    protected boolean checkFlushTimeout()
    {
        boolean hasElapsed = System.currentTimeMillis() - lastFlush > 10 * 1000;
        if (hasElapsed)
        {
            if (replicator != null)
                replicator.endEdit(walName);
            lastFlush = System.currentTimeMillis();
        }
        return hasElapsed;
    }
    
    /** Hay cambios registrados que el último acceso debe llevar al fichero de páginas. */
    boolean isFlushDue()
    {
        try (LockHandle c = acquireLock())
        {
            return !clean;
        }
    }
    
    /** Nombre del último registro pasado al histórico, o null. */
    String currentName()
    {
        return historyName;
    }
    
    protected LockHandle acquireLock()
    {
        return locks.lock();
    }
}
