/*
 * Gives one stored structure, identified by its root page, a view of the shared FileFactory: it
 * allocates and frees pages, walks page chains linked by the first int of each page, and hands out
 * the factory's reader and writer. The handle counts the pages it allocates and frees, and it
 * remembers pages allocated since the last reset so that their first read skips the disk. A
 * writable handle registers its root page with the factory, so a second writable handle on the
 * same root fails until close releases it.
 */
package app.accounting;

import java.io.IOException;
import java.nio.ByteBuffer;
import lib.util.IntTrieSet;

public final class FileHandle implements AutoCloseable {
    boolean closed;
    private final boolean readOnly;
    private final int rootPage;
    /**
     * Net count of pages allocated and freed through this handle, also raised by the writer when
     * it extends a chain; callers can set it directly.
     */
    int count;
    private final PageDataOutput writer;
    private final PageDataInput reader;
    /**
     * Pages allocated through this handle that have not yet been read back.
     */
    private final IntTrieSet pages;
    final FileFactory pageFile;

    /**
     * A pageId of 0 allocates a new root page, which needs a writable handle; readOnly and pages
     * are assigned before allocate because allocate relies on both.
     */
    FileHandle(FileFactory pageFile, int pageId, boolean readOnly) throws IOException {
        this.pageFile = pageFile;
        writer = new PageDataOutput(this);
        reader = new PageDataInput(this);
        pages = new IntTrieSet();
        assert pageId != 0 || !readOnly;
        this.readOnly = readOnly;
        rootPage = (pageId == 0 ? allocate() : pageId);
        pageFile.lock.lock();
        try {
            if (!readOnly && !pageFile.allocated.add(rootPage)) {
                throw new AssertionError("Sólo se puede acceder a una "
                        + "estructura de datos con un objeto de PageFile.Data");
            }
        } finally {
            pageFile.lock.unlock();
        }
    }

    public int getPageId() {
        return rootPage;
    }

    /**
     * Usable bytes per page once the 4-byte next-page link is taken off.
     */
    public int getDataSize() {
        return pageFile.pageSize - 4;
    }

    final void write(int pageId, ByteBuffer buffer) throws IOException {
        assert pageId > 0;
        pageFile.writePage(pageId, buffer);
    }

    /**
     * The first read of a page this handle allocated does not touch the disk: it only sets the
     * link to 0, marking the end of a chain, because the page holds nothing saved yet.
     */
    final void read(int pageId, ByteBuffer buffer, boolean write)
            throws IOException {
        assert pageId > 0;
        if (readOnly || !pages.remove(pageId)) {
            pageFile.read(readOnly, pageId, buffer, write);
        } else {
            buffer.putInt(0, 0);
        }
    }

    public int allocate() throws IOException {
        pageFile.lock.lock();
        try {
            assert !closed && !readOnly;
            int pageId = pageFile.allocatePage();
            pages.add(pageId);
            count++;
            return pageId;
        } finally {
            pageFile.lock.unlock();
        }
    }

    /**
     * Frees a whole chain starting at pageId, reading only each page's 4-byte link through
     * headBuffer before returning the page to the factory.
     */
    public void free(int pageId) throws IOException {
        pageFile.lock.lock();
        try {
            assert !closed && !readOnly;
            while (pageId != 0) {
                read(pageId, pageFile.headBuffer, true);
                int nextPage = pageFile.headBuffer.getInt(0);
                pageFile.freePage(pageId);
                count--;
                pageId = nextPage;
            }
        } finally {
            pageFile.lock.unlock();
        }
    }

    /**
     * The returned writer is shared by every call on this handle and keeps the factory lock until
     * it is closed.
     */
    public DataWriter openWriter(int pageId) throws IOException {
        assert !readOnly;
        writer.open(pageId);
        return writer;
    }

    public DataReader openReader(int pageId) throws IOException {
        reader.open(pageId);
        return reader;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isWritable() {
        return pageFile.writable;
    }

    /**
     * Sets the count to 2 and forgets the freshly allocated pages, so later reads of those pages
     * go to storage.
     */
    public void reset() {
        count = 2;
        pages.clear();
    }

    /**
     * A second close does nothing, so release runs only once per handle.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        pageFile.release(rootPage, readOnly);
    }
}
