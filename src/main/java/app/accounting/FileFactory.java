/*
 * Stores fixed-size pages in one file, with page 0 as a header holding the page size, the page
 * count and the head and fill of a free-page list. An optional journal file takes writes to pages
 * that existed when the header was last read, and applyJournal later copies them into the data
 * file, either while opening or from recover(). The file is opened lazily: openData and acquire
 * count users, and release writes the header and closes the file when the last user leaves. A
 * single lock and one shared page buffer serve every FileHandle, PageDataInput and PageDataOutput
 * built on this factory, so page I/O through them is serialized.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import lib.util.IntTrieSet;

public final class FileFactory {
    private final File dataFile;
    private final File journalFile;
    private int openCount;
    private RandomAccessFile raf;
    private FileChannel channel;
    private String mode;
    /**
     * Read by FileHandle.isWritable; false means ensureWritable refuses the first change.
     */
    boolean writable;
    private boolean headerPending;
    private boolean recovering;
    private Journal journal;
    /**
     * Bytes per page; page N starts at byte N * pageSize.
     */
    final int pageSize;
    private int pageCount;
    /**
     * Pages below this count are written through the journal when one is open, and pages at or
     * above it go straight to the data file; set only when the header is read or the page count is
     * reset.
     */
    private int committedPages;
    /**
     * Root pages of open writable FileHandles, used to reject a second writable handle on the same
     * root.
     */
    final IntTrieSet allocated = new IntTrieSet();
    /**
     * Page buffer shared by every reader and writer of this factory, so it may only be used while
     * holding lock.
     */
    final ByteBuffer buffer;
    /**
     * View over the same bytes as buffer but limited to the first 4, so reading into it fetches
     * only a page's next-page link.
     */
    final ByteBuffer headBuffer;
    /**
     * Guards the open state, the counters and the shared buffers; PageDataInput and PageDataOutput
     * keep it locked from open until close.
     */
    final Lock lock = new ReentrantLock();
    /**
     * Page whose contents are in freeBuffer: slot 0 links to the next free-list page and slots
     * 1..freeCount hold free page ids; 0 means the list is empty.
     */
    private int freeHead;
    private int freeCount;
    private final ByteBuffer freeBuffer;
    private final IntBuffer freeList;
    /**
     * One int slot is kept for the link, so a 4096-byte page gives 1024 slots and 1023 free ids
     * per list page.
     */
    private final int freeCapacity;

    public FileFactory(File file, int pageSize) throws IOException {
        this(file, pageSize, null);
    }

    /**
     * A pageSize of 0 opens an existing file and takes the page size from its header; any other
     * value deletes and recreates the file with that page size.
     */
    public FileFactory(File file, int pageSize, File journalFile) throws IOException {
        dataFile = file;
        this.journalFile = journalFile;
        if (pageSize == 0) {
            this.pageSize = openAndReadHeader();
        } else {
            this.pageSize = pageSize;
        }
        // The buffers can only be sized once the page size is known, which for an existing file
        // means after the header has been read.
        buffer = ByteBuffer.allocate(this.pageSize);
        headBuffer = buffer.duplicate();
        headBuffer.limit(4);
        if (pageSize == 0) {
            checkFileSize();
        } else {
            createFile();
        }
        // The free-list buffer is created after createFile, which is possible because a new file
        // has freeHead 0 and writeHeader does not touch this buffer then.
        freeBuffer = ByteBuffer.allocate(this.pageSize);
        freeList = freeBuffer.asIntBuffer();
        freeCapacity = freeList.limit() - 1;
        if (freeHead > 0) {
            readPage(freeHead, freeBuffer);
        } else {
            assert freeCount == 0;
        }
        // The file stays closed until the first openData or recover call reopens it through
        // acquire.
        closeFile();
    }

    /**
     * Starts a one-page file holding only the header, with an empty free list.
     */
    private void createFile() throws IOException {
        if (dataFile.exists() && !FileUtils.delete(dataFile)) {
            throw newIOException("No se ha podido crear");
        }
        assert raf == null && channel == null;
        writable = true;
        mode = "rw";
        raf = new RandomAccessFile(dataFile, mode);
        channel = raf.getChannel();
        assert pageSize > 0;
        pageCount = 1;
        committedPages = 1;
        headerPending = true;
        writeHeader();
    }

    private int openAndReadHeader() throws IOException {
        assert raf == null && channel == null;
        writable = dataFile.canWrite();
        mode = writable ? "rw" : "r";
        raf = new RandomAccessFile(dataFile, mode);
        channel = raf.getChannel();
        return readHeader();
    }

    /**
     * The two leading shorts are checked only by assertions; pageCount and committedPages both
     * take the stored count, so every page existing at open is treated as committed.
     */
    private int readHeader() throws IOException {
        raf.seek(0);
        final short fileVersion = raf.readShort();
        assert fileVersion == 3028;
        final short serverVersion = raf.readShort();
        assert serverVersion == 1;
        int pageSize = raf.readInt();
        committedPages = pageCount = raf.readInt();
        freeHead = raf.readInt();
        freeCount = raf.readInt();
        return pageSize;
    }

    /**
     * Without a journal the length must match exactly; for example pageSize 4096 and pageCount 10
     * need 40960 bytes.
     */
    private void checkFileSize() throws IOException {
        long fileLength = raf.length();
        long expectedLength = pageOffset(pageCount);
        if (journalFile == null) {
            if (fileLength != expectedLength) {
                throw newIOException("El tamaño del fichero es incorrecto ("
                        + fileLength + " != " + expectedLength + ")");
            }
        } else if (journalFile.exists()) {
            // A journal left on disk is replayed first, and the header it may have rewritten is
            // re-read before the length is checked again.
            openJournal();
            applyJournal();
            if (raf.length() != pageOffset(pageCount)) {
                throw newIOException("El tamaño del fichero es incorrecto ("
                        + raf.length() + " != " + pageOffset(pageCount) + ")");
            }
        } else if (fileLength > expectedLength) {
            // With a journal configured but absent, extra bytes past the header's page count are
            // cut off, so a 45056-byte file with 10 pages of 4096 becomes 40960 bytes.
            raf.setLength(expectedLength);
        } else if (fileLength < expectedLength) {
            throw newIOException("El fichero está truncado ("
                    + fileLength + " < " + expectedLength + ")");
        }
    }

    /**
     * Returns false when another recovery is running or there is no journal file; otherwise
     * replays the journal with the file held open and returns true.
     */
    public boolean recover() throws IOException {
        lock.lock();
        try {
            if (recovering || journalFile == null || !journalFile.exists()) {
                return false;
            }
            recovering = true;
        } finally {
            lock.unlock();
        }
        try {
            acquire();
            applyJournal();
            // Page id 0 makes release skip the allocated-set check, so this only balances the
            // acquire above.
            release(0, false);
            return true;
        } finally {
            lock.lock();
            try {
                recovering = false;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Walks the journal's page chain, copies each page to its place in the data file, then forces
     * the file, re-reads the header and deletes the journal.
     */
    private void applyJournal() throws IOException {
        int count = 1;
        int total;
        int page;
        lock.lock();
        try {
            if (journal == null) {
                return;
            }
            total = journal.getPageCount();
            page = journal.getFirstPage();
        } finally {
            lock.unlock();
        }
        // Progress is printed at most once per second while pages are copied.
        long now, last = System.currentTimeMillis();
        String message = "Check Point... ";
        while (page >= 0) {
            now = System.currentTimeMillis();
            if (now - last > 1000) {
                last = now;
                System.out.println(message + count + " / " + total);
            }
            // The lock is taken per page rather than for the whole loop, so other threads can use
            // the factory between pages.
            lock.lock();
            try {
                if (!journal.read(page, buffer)) {
                    throw newIOException("Error");
                }
                buffer.rewind();
                channel.write(buffer, pageOffset(page));
                if (buffer.hasRemaining()) {
                    throw newIOException("Error");
                }
                page = journal.getNextPage(page);
                count++;
            } finally {
                lock.unlock();
            }
        }
        lock.lock();
        try {
            channel.force(true);
            // The header is re-read because page 0 may have been among the journaled pages.
            readHeader();
            journal.delete();
            journal = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing unless a change is pending; otherwise it saves the current free-list page,
     * grows the file to cover pageCount pages, and then writes page 0.
     */
    private void writeHeader() throws IOException {
        if (headerPending) {
            if (freeHead > 0) {
                writePage(freeHead, freeBuffer);
            }
            // Pages taken from allocatePage only raise pageCount, so the file is extended here to
            // match.
            long currentLength = raf.length();
            long minimumLength = pageOffset(pageCount);
            if (currentLength < minimumLength) {
                raf.setLength(minimumLength);
            }
            ByteBuffer buffer = ByteBuffer.allocate(pageSize);
            buffer.putShort((short) 3028);
            buffer.putShort((short) 1);
            buffer.putInt(pageSize);
            buffer.putInt(pageCount);
            buffer.putInt(freeHead);
            buffer.putInt(freeCount);
            writePage(0, buffer);
            headerPending = false;
        }
    }

    /**
     * Does nothing while the file is closed.
     */
    public void sync() throws IOException {
        lock.lock();
        try {
            if (channel != null) {
                writeHeader();
                channel.force(true);
                if (journal != null) {
                    journal.sync();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resizes the file to exactly pageCount pages and empties the free list, so every page id
     * listed there before is dropped.
     */
    public void setPageCount(int pageCount) throws IOException {
        lock.lock();
        try {
            raf.setLength(pageOffset(pageCount));
            this.pageCount = pageCount;
            committedPages = pageCount;
            freeCount = 0;
            freeHead = 0;
            headerPending = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs once per change session: after the first call headerPending is true and later calls
     * return at once, until writeHeader clears it.
     */
    private void ensureWritable() throws IOException {
        if (headerPending) {
            return;
        }
        if (!writable) {
            throw newIOException("Read Only Database");
        }
        headerPending = true;
        // The journal is opened on the first change so that later writes to committed pages go
        // into it.
        if (journal == null && journalFile != null) {
            assert !journalFile.exists();
            openJournal();
        }
    }

    public long getLastModified() {
        return dataFile.lastModified();
    }

    /** Hay páginas confirmadas cambiadas en el diario, pendientes de pasar al fichero. */
    public boolean isDirty() {
        lock.lock();
        try {
            return journal != null || journalFile != null && journalFile.exists();
        } finally {
            lock.unlock();
        }
    }

    private long pageOffset(int pageId) {
        return (long) pageId * pageSize;
    }

    /**
     * Each release must pair with one acquire; for a writable handle the root page must still be
     * in the allocated set, or an AssertionError is thrown.
     */
    void release(int pageId, boolean readOnly) throws IOException {
        lock.lock();
        try {
            assert openCount > 0;
            openCount--;
            if (pageId != 0 && !readOnly && !allocated.remove(pageId)) {
                throw new AssertionError();
            }
            // The last user closes the file, writing a pending header first.
            if (openCount == 0) {
                writeHeader();
                closeFile();
            }
        } finally {
            lock.unlock();
        }
    }

    private void closeFile() throws IOException {
        raf.close();
        raf = null;
        channel = null;
        if (journal != null) {
            journal.close();
            journal = null;
        }
    }

    private void openJournal() throws IOException {
        assert journal == null;
        journal = new Journal(journalFile, pageSize);
    }

    /**
     * Reuses a freed page when one exists; otherwise it hands out the next id past the end, and
     * the file is extended when the header is written.
     */
    final int allocatePage() throws IOException {
        ensureWritable();
        int result;
        if (isFreeListEmpty()) {
            result = pageCount++;
        } else {
            result = popFreePage();
        }
        return result;
    }

    /**
     * A write that does not transfer exactly pageSize bytes raises an IOException.
     */
    void writePage(int pageId, ByteBuffer buffer) throws IOException {
        int result;
        if (pageId < committedPages && journal != null) {
            result = journal.write(pageId, buffer);
        } else {
            buffer.rewind();
            result = channel.write(buffer, pageOffset(pageId));
        }
        if (result != pageSize) {
            throw newIOException("Error");
        }
    }

    private void readPage(int pageId, ByteBuffer buffer) throws IOException {
        read(false, pageId, buffer, false);
    }

    /**
     * Reads from the data file when the caller is read-only, the page is newer than the committed
     * count, no journal is open, or the journal does not hold the page; otherwise the journal
     * fills the buffer.
     */
    final void read(boolean readOnly, int pageId, ByteBuffer buffer, boolean write)
            throws IOException {
        if (write) {
            ensureWritable();
        }
        // Page 0 is the header and is never read through here.
        assert pageId > 0;
        if (readOnly || pageId >= committedPages
                || journal == null
                || !journal.read(pageId, buffer)) {
            buffer.rewind();
            channel.read(buffer, pageOffset(pageId));
            if (buffer.hasRemaining()) {
                throw newIOException("Error");
            }
        }
    }

    private boolean isFreeListEmpty() {
        return freeCount == 0 && freeHead == 0;
    }

    /**
     * Pushes a page onto the free list; when the current list page is full, the freed page itself
     * becomes the new list page and links back to the previous head.
     */
    final void freePage(int pageId) throws IOException {
        assert pageId > 0;
        if (freeCount == freeCapacity) {
            assert freeHead > 0;
            // The full list page is saved before freeBuffer is reused for the new head.
            writePage(freeHead, freeBuffer);
            freeList.put(0, freeHead);
            assert freeHead != pageId;
            freeHead = pageId;
            freeCount = 0;
        } else if (freeHead == 0) {
            assert freeCount == 0;
            freeHead = pageId;
            freeList.put(0, 0);
        } else {
            // The pre-increment stores into slots 1..freeCapacity, keeping slot 0 for the link.
            freeList.put(++freeCount, pageId);
        }
    }

    /**
     * Pops the last id on the current list page; when that page holds no ids, the list page itself
     * is handed out and the next list page, if any, is loaded as full.
     */
    private int popFreePage() throws IOException {
        if (freeCount > 0) {
            return freeList.get(freeCount--);
        } else {
            assert freeHead > 0;
            int result = freeHead;
            freeHead = freeList.get(0);
            if (freeHead == 0) {
                freeCount = 0;
            } else {
                freeCount = freeCapacity;
                readPage(freeHead, freeBuffer);
            }
            return result;
        }
    }

    /**
     * Increments the user count and reopens the file, plus any journal left on disk, when the
     * first user arrives after a close.
     */
    private void acquire() throws IOException {
        lock.lock();
        try {
            openCount++;
            if (openCount == 1 && raf == null) {
                assert channel == null;
                raf = new RandomAccessFile(dataFile, mode);
                channel = raf.getChannel();
                if (journalFile != null && journalFile.exists()) {
                    openJournal();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private IOException newIOException(String message) {
        return new IOException(message + ": " + dataFile);
    }

    /**
     * Each handle returned here holds one acquire that its close releases.
     */
    public FileHandle openData(int pageId, boolean readOnly) throws IOException {
        acquire();
        return new FileHandle(this, pageId, readOnly);
    }
}
