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
 * name's index is its position in pageNames, which is what record headers store as a short.
 */
public class WriteAheadLog
{
    protected final File    walFile;
    protected final File    walDir;
    
    private final HashMap   pageIndex = new HashMap();
    private final ArrayList pageNames = new ArrayList();
    
    public WriteAheadLog(String dbDir)
    {
        walFile = new File(dbDir, "WAL.dat");
        walDir = new File(dbDir, "wal");
    }
    
    public final String archiveWal() throws IOException
    {
        return archiveWal(generateHistoryName());
    }
    
    public String archiveWal(String filename) throws IOException
    {
        // With no WAL file this does nothing and still returns the requested name.
        if (walFile.exists())
        {
            clearIndex();
            // Keeps the log in the history directory when it exists; otherwise the log is simply
            // deleted.
            if (walDir.isDirectory())
                filename = moveToHistory(filename);
            else if (!FileUtils.delete(walFile))
                throw new IOException("No se ha podido borrar el WAL.");
        }
        return filename;
    }
    
    protected final void clearIndex()
    {
        pageIndex.clear();
        pageNames.clear();
    }
    
    /**
     * On a rename clash, retries up to three times with a fresh timestamped name 33 ms apart, so
     * the returned name can differ from the one passed in.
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
                throw Diagnostics.toInterruptedIOException(ex);
            }
        throw new IOException("No se ha podido mover el WAL al histórico.");
    }
    
    private String generateHistoryName()
    {
        return "WAL_" + new XDate().getInt() + "_" + new XTime().getIntString() + ".dat";
    }
    
    /**
     * Returns false for a name already indexed, so callers only log a schema record once per table
     * per log.
     */
    final boolean addPage(String pageName)
    {
        if (pageIndex.containsKey(pageName))
            return false;
        Integer idx = pageIndex.size();
        pageIndex.put(pageName, idx);
        pageNames.add(pageName);
        return true;
    }
    
    protected final boolean addPageOf(TableCursor cursor)
    {
        return addPage(cursor.getTable().getFullName());
    }
    
    /**
     * Throws when the name was never added, since the null lookup cannot be unboxed.
     */
    final int getPageIndex(String pageName)
    {
        return (int) pageIndex.get(pageName);
    }
    
    String getPageName(int idx)
    {
        String pageName = (String) pageNames.get(idx);
        assert pageName != null;
        return pageName;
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
        return new File(dir, "WAL.dat").exists();
    }
}
