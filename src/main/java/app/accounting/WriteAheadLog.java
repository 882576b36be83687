/*
 * Shares the file handling of write-ahead logs: the current log is WAL.dat in the database
 * directory. Archiving moves it into the wal subdirectory under a name built from the current date
 * and time, or deletes it when that subdirectory does not exist. The table-name index is cleared
 * on every archive.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.Diagnostics;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Tracks the WAL file and its history directory, plus the table names seen in the current log; a
 * name's index is its position in tableNames, which is what record headers store as a short.
 */
public class WriteAheadLog
{
    protected final File    walFile;
    protected final File    walDir;
    
    /**
     * Raw map from table name to Integer index, kept in step with tableNames by addTable.
     */
    private final HashMap   tableIndex = new HashMap();
    private final ArrayList tableNames = new ArrayList();
    
    public WriteAheadLog(String dbDir)
    {
        walFile = new File(dbDir, "WAL.dat");
        walDir = new File(dbDir, "wal");
    }
    
    public final String archiveWal() throws IOException
    {
        return archiveWal(generateHistoryName());
    }
    
    /**
     * Does nothing when no WAL file exists, and returns the name the file was actually archived
     * under.
     */
    public String archiveWal(String filename) throws IOException
    {
        if (walFile.exists())
        {
            clearIndex();
            if (walDir.isDirectory())
                filename = moveToHistory(filename);
            else if (!FileUtils.delete(walFile))
                throw new IOException("No se ha podido borrar el WAL.");
        }
        return filename;
    }
    
    protected final void clearIndex()
    {
        tableIndex.clear();
        tableNames.clear();
    }
    
    /**
     * Tries the given name, then up to three newly generated names 33 ms apart, and returns the
     * name that worked, so callers must use the return value.
     */
    protected final String moveToHistory(String filename) throws IOException
    {
        if (walFile.renameTo(new File(walDir, filename)))
            return filename;
        for (int i = 0; i < 3; i++)
            try
            {
                Thread.sleep(33);
                filename = generateHistoryName();
                if (walFile.renameTo(new File(walDir, filename)))
                    return filename;
            }
            catch (InterruptedException ex)
            {
                // An interrupt during the wait is reported as an InterruptedIOException.
                throw Diagnostics.toInterruptedIOException(ex);
            }
        throw new IOException("No se ha podido mover el WAL al histórico.");
    }
    
    private String generateHistoryName()
    {
        return "WAL_" + new XDate().getInt() + "_" + new XTime().getIntString() + ".dat";
    }
    
    final boolean addTable(String tableName)
    {
        if (tableIndex.containsKey(tableName))
            return false;
        // The new index equals the current size, so indexes run 0, 1, 2 in order of first
        // appearance. A name seen again returns false and keeps its index.
        Integer idx = tableIndex.size();
        tableIndex.put(tableName, idx);
        tableNames.add(tableName);
        return true;
    }
    
    protected final boolean addTableOf(TableCursor cursor)
    {
        return addTable(cursor.getTable().getFullName());
    }
    
    final int getTableIndex(String tableName)
    {
        // Unboxing throws NullPointerException for a name that was never added.
        return (int) tableIndex.get(tableName);
    }
    
    String getTableName(int idx)
    {
        // An index past the list end makes ArrayList.get throw IndexOutOfBoundsException.
        String tableName = (String) tableNames.get(idx);
        assert tableName != null;
        return tableName;
    }
    
    public final WalReplayRecord newRecord(DatabaseSession session, DataReader reader) throws IOException
    {
        return new WalReplayRecord(this, session, reader);
    }
    
    public final boolean hasWalFile()
    {
        return walFile.exists();
    }
    
    public static boolean walExists(String dir)
    {
        // Checks the same WAL.dat path the constructor builds, without creating an instance.
        return new File(dir, "WAL.dat").exists();
    }
}
