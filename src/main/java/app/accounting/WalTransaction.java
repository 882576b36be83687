/*
 * Wraps one transaction's writes to a DurableWal. Each change is first applied to the cursor and
 * then appended as a record. When needed, a begin record comes before it, plus a schema record for
 * a table new to the current log. The transaction's records are chained backwards by offset, so
 * rollbackTo can read them newest first, log their inverses and apply them. The constructor raises
 * the log's open-transaction count and close lowers it; the log is archived when the count reaches
 * zero.
 */
package app.accounting;

import java.io.IOException;

import lib.util.LockHandle;
import lib.util.XDate;
import lib.util.XTime;

public final class WalTransaction implements AutoCloseable
{
    private final String    tableName;
    private final String    user;
    /**
     * Assigned per log, because ids restart whenever a new log is opened.
     */
    private int             txId;
    /**
     * Number of data records logged since the last commit in the current log, which is how far
     * rollbackTo can go back.
     */
    private int             opCount;
    /**
     * Starts at 0 while openCount is at least 1 once a log is open, so the first write always logs
     * a begin record.
     */
    private int             bufferVersion;
    /**
     * Offset of this transaction's newest data record in the current log, or 0 when there is none.
     */
    private long            logPosition;
    
    final DurableWal wal;
    
    WalTransaction(DurableWal wal, String tableName, String user)
    {
        this.wal = wal;
        this.tableName = tableName;
        this.user = user;
        // Not locked here; DurableWal.begin calls this constructor while holding the lock.
        wal.openTxCount++;
    }
    
    public boolean isClean()
    {
        try (LockHandle c = wal.acquireLock())
        {
            return wal.clean;
        }
    }
    
    public boolean isPristine()
    {
        try (LockHandle c = wal.acquireLock())
        {
            // True only when a log file exists and no change has been logged since the last
            // archive.
            return wal.clean && wal.walFile.exists();
        }
    }
    
    public void ensureStarted() throws IOException
    {
        try (LockHandle c = wal.acquireLock())
        {
            logBeginIfNeeded();
        }
    }
    
    /**
     * Callers hold the wal lock.
     */
    private void logBeginIfNeeded() throws IOException
    {
        if (wal.log == null)
            wal.createLog();
        // openCount changes whenever a new log is opened, so a transaction writes a fresh begin
        // record and takes a new id after each archive; its chain of records and their count, which
        // rollback walks, start again in the new log.
        if (bufferVersion != wal.openCount)
        {
            bufferVersion = wal.openCount;
            txId = ++wal.txCounter;
            logPosition = 0;
            opCount = 0;
            DataWriter output = wal.beginRecord();
            output.writeTag(0);
            output.writeInt(txId); // número de transacción
            output.writeString(tableName);
            output.writeString(user != null ? user : "local");
            output.writeDate(new XDate());
            output.writeTime(new XTime());
            // A begin record is not a commit, so the writer is not flushed.
            wal.flush(false);
        }
    }
    
    @Override
    public void close() throws IOException
    {
        wal.endTransaction();
    }
    
    public int getOpCount()
    {
        return opCount;
    }
    
    public void logInsert(TableCursor cursor, Row row) throws IOException
    {
        logRecord(cursor, 2, 0, null, row);
    }
    
    public void logUpdate(TableCursor cursor, int row, Row given, Row key) throws IOException
    {
        logRecord(cursor, 3, row, given, key);
    }
    
    public void logDelete(TableCursor cursor, int row, Row key) throws IOException
    {
        logRecord(cursor, 4, row, key, null);
    }
    
    private void logRecord(TableCursor cursor, int kind, int rowId, Row undo, Row redo) throws IOException
    {
        assert !cursor.isTemporary();
        WalReplayRecord record = new WalReplayRecord(wal, kind, rowId, undo, redo, logPosition);
        try (LockHandle c = wal.acquireLock())
        {
            // The change is applied before it is logged, so if applying throws, nothing is
            // written.
            record.applyTo(cursor);
            wal.clean = false;
            logBeginIfNeeded();
            opCount++;
            // The schema record goes first the first time a table appears in this log, so its
            // index resolves during replay.
            if (wal.addTableOf(cursor))
                logSchema(cursor);
            // The record was built with the previous offset, and logPosition now moves to where
            // this record starts. For example, a first insert at 60 carries 0, and a later update
            // carries 60.
            logPosition = wal.log.getWriteOffset();
            record.setTxId(txId);
            record.write(wal.beginRecord());
            wal.flush(false);
        }
    }
    
    public void commit(DatabaseSession session, boolean closing) throws IOException
    {
        // Resetting these makes a later rollbackTo stop at this commit.
        opCount = 0;
        logPosition = 0;
        try (LockHandle c = wal.acquireLock())
        {
            assert bufferVersion == wal.openCount;
            DataWriter output = wal.beginRecord();
            output.writeTag(5);
            output.writeInt(txId);
            wal.flush(true);
            if (closing)
                wal.log.sync();
        }
    }
    
    /**
     * Logs a rollback record and then undoes the newest records until opCount is reached. For
     * example, going from 3 to 1 undoes records 3 and 2. The lock is taken once per record, not
     * for the whole loop.
     */
    public void rollbackTo(DatabaseSession session, int opCount) throws IOException
    {
        assert this.opCount > opCount && opCount >= 0;
        try (LockHandle c = wal.acquireLock())
        {
            assert bufferVersion == wal.openCount;
            DataWriter output = wal.beginRecord();
            output.writeTag(6);
            output.writeInt(txId);
            wal.flush(false);
        }
        while (this.opCount > opCount)
        {
            try (LockHandle c = wal.acquireLock())
            {
                assert bufferVersion == wal.openCount;
                // Reads the newest record as its inverse and follows its stored position to the
                // one before it.
                WalReplayRecord record = new WalReplayRecord(wal, session, wal.log.seek(logPosition), true);
                logPosition = record.getPosition();
                DataWriter output = wal.beginRecord();
                // The inverse is logged with the original transaction id, so replay redoes both
                // records and their effects cancel.
                record.write(output);
                wal.flush(false);
                record.apply(session);
                this.opCount--;
            }
        }
        if (this.opCount == 0)
            commit(session, false);
        else
            assert this.opCount > 0;
    }
    
    private void logSchema(TableCursor cursor) throws IOException
    {
        TableDefinition table = cursor.getTable();
        int count = table.getColumnCount();
        DataWriter output = wal.beginRecord();
        // Layout matches replay case 1: full table name, column count, then name, type and scale
        // per column.
        output.writeTag(1);
        output.writeString(table.getFullName());
        output.writeShort(count);
        for (int i = 0; i < count; i++)
        {
            ColumnDef col = table.getColumn(i);
            output.writeString(col.getName());
            output.writeShort(col.getSqlType());
            output.writeInt(col.getScale());
        }
        wal.flush(false);
    }
}
