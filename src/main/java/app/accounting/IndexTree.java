/*
 * Keeps a B-tree of keys in fixed-size pages of a data file. A header page holds the file's page
 * count, the root node's page and a change count. The root node stays in memory and is written
 * only by flushHeader, while every other node goes through a CacheView. Cursors from openCursor
 * raise openCount and open the file on first use. release lowers openCount, and when it reaches
 * zero it writes cached pages back one at a time and closes the file. A read/write lock guards the
 * tree, and a separate page lock serializes filling the cache during reads.
 */
package app.accounting;

import java.io.IOException;

// index
public final class IndexTree {
    final IndexDefinition definition;
    /**
     * Most keys a leaf page and an inner page can hold, derived from the definition and the file's
     * data size per page.
     */
    final int leafMax, innerMax;
    private final FileFactory fileFactory;
    FileHandle file;
    /**
     * Page of the header record, read and written by readHeader and writeHeader.
     */
    private final int rootPage;
    /**
     * Page that always holds the root node. Splits and merges swap the in-memory rootNode object,
     * never this page number.
     */
    final int rootNodePage;
    /**
     * Saved in the header. Each insert raises it by one, each remove lowers it by one, and reset
     * and truncate set it to 0.
     */
    int changeCount;
    /**
     * Number of open cursors. The file is held open only while this is above zero, or briefly
     * inside reset, truncate and drop.
     */
    private int openCount;
    /**
     * Never placed in the cache, because putPage skips rootNodePage. It reaches disk only through
     * allocateHeader or flushHeader.
     */
    IndexTreeNode rootNode;
    final CacheView cache;
    final java.util.concurrent.locks.Lock readLock, writeLock;
    private final java.util.concurrent.locks.Lock pageLock;
    /**
     * Set by markDirty and cleared once flushHeader has written the header and root node.
     */
    private boolean dirty;
    private final boolean readOnly;
    private String operationName;
    private int clearedCount;
    private long lastLogTime;

    public IndexTree(FileFactory fileFactory, BoundedCache bufferCache, IndexDefinition definition,
            int rootPage, boolean readOnly) throws IOException {
        java.util.concurrent.locks.ReadWriteLock lock = new java.util.concurrent.locks.ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
        this.pageLock = new java.util.concurrent.locks.ReentrantLock();
        this.definition = definition;
        this.fileFactory = fileFactory;
        this.readOnly = readOnly;
        // The file is opened only long enough to read or create the header and is closed again in
        // the finally block. Cursors reopen it later through openFile.
        file = fileFactory.openData(rootPage, readOnly);
        int pageSize = file.getDataSize();
        cache = createCache(bufferCache);
        leafMax = IndexTreeNode.capacityFor(definition, pageSize, true);
        innerMax = IndexTreeNode.capacityFor(definition, pageSize, false);
        try {
            // A rootPage of 0 means a new tree: the file's own page id becomes the header page,
            // and a new page is allocated for an empty leaf root.
            if (rootPage == 0) {
                this.rootPage = file.getPageId();
                this.rootNodePage = allocateHeader();
            } else {
                this.rootPage = rootPage;
                this.rootNodePage = readHeader();
            }
        } finally {
            file.close();
            file = null;
        }
    }

    public int getRootPage() { return rootPage; }

    public CacheView getCache() { return cache; }

    private CacheView createCache(BoundedCache bufferCache) {
        if (bufferCache == null) {
            return null;
        }
        CacheView view = bufferCache.createView();
        // The cache calls this writer with an entry. The page is written to disk under the write
        // lock, and only when touchIfLast accepts the entry.
        view.setWriter(e -> {
            writeLock.lock();
            try {
                if (view.touchIfLast(e)) {
                    writePage(e.key(), (IndexTreeNode) e.getValue());
                }
            } finally {
                writeLock.unlock();
            }
        });
        return view;
    }

    private int allocateHeader() throws IOException {
        int page = file.allocate();
        writeHeader(page);
        rootNode = new IndexTreeNode(definition, leafMax, true, 0);
        writePage(page, rootNode);
        return page;
    }

    /**
     * Writes count, root page and change count in that order, which is the order readHeader reads
     * them back in.
     */
    private void writeHeader(int root) throws IOException {
        assert this.rootPage > 0;
        try (DataWriter out = file.openWriter(this.rootPage)) {
            out.writeInt(file.getCount());
            out.writeInt(root);
            out.writeInt(changeCount);
        }
    }

    private void flushHeader() throws IOException {
        if (dirty) {
            writeHeader(rootNodePage);
            // The root node is written here because it is never held in the cache, so flushing
            // cache entries alone would leave it out.
            writePage(rootNodePage, rootNode);
            dirty = false;
        }
    }

    private int readHeader() throws IOException {
        assert this.rootPage > 0;
        int root;
        try (DataReader in = file.openReader(this.rootPage)) {
            file.setCount(in.readInt());
            root = in.readInt();
            changeCount = in.readInt();
        }
        rootNode = readPage(root);
        return root;
    }

    final void markDirty() throws IOException {
        // Only the first call after a flush checks that the file is writable. A read-only file
        // throws before dirty is set.
        if (!dirty) {
            if (!file.isWritable()) {
                throw new IOException("Read Only Database");
            }
            dirty = true;
        }
    }

    final void release() throws IOException {
        writeLock.lock();
        try {
            assert openCount > 0;
            openCount--;
            // Other cursors still use the tree, so nothing is flushed yet.
            if (openCount > 0) return;
        } finally {
            writeLock.unlock();
        }
        // flush cached pages one at a time, releasing the lock between steps
        while (true) {
            writeLock.lock();
            try {
                // The lock is released between steps, so a cursor may reopen the tree, or another
                // release may close the file, while this loop runs. Either case ends the loop.
                if (openCount > 0 || file == null) return;
                assert openCount == 0;
                // flushNext returns true only once the cache has no entry left and the header has
                // been written. Only then is it correct to clear the cache and close.
                if (flushNext()) {
                    cache.clear();
                    file.close();
                    file = null;
                    return;
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Writes one cached page per call. When nextEntry returns null, it flushes the header and root
     * instead and reports completion.
     */
    private boolean flushNext() throws IOException {
        CacheEntry e = cache.nextEntry();
        if (e == null) {
            flushHeader();
            return true;
        }
        writePage(e.key(), (IndexTreeNode) e.getValue());
        return false;
    }

    public boolean flushStep() throws IOException {
        writeLock.lock();
        try {
            return flushNext();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike fetchPage, a page read from disk here is not put into the cache, so clearing a large
     * tree does not fill the cache with nodes about to be freed.
     */
    private IndexTreeNode getPage(int i) throws IOException {
        assert i != rootNodePage;
        IndexTreeNode node = (IndexTreeNode) cache.peek(i);
        return node == null ? readPage(i) : node;
    }

    final IndexTreeNode fetchPage(int i) throws IOException {
        // Readers hold only the read lock, so this lock keeps two of them from reading and caching
        // the same page at the same moment.
        pageLock.lock();
        try {
            assert i != rootNodePage;
            IndexTreeNode node = (IndexTreeNode) cache.get(i);
            if (node == null) {
                node = readPage(i);
                cache.put(i, node);
            }
            return node;
        } finally {
            pageLock.unlock();
        }
    }

    private IndexTreeNode readPage(int page) throws IOException {
        try (DataReader in = file.openReader(page)) {
            return new IndexTreeNode(definition, leafMax, innerMax, in);
        }
    }

    final void putPage(int page, IndexTreeNode node) throws IOException {
        // The root is skipped because it lives in tree.rootNode. An emptied node gives its page
        // back instead of being cached.
        if (page != rootNodePage) {
            if (node.isEmpty()) freePage(page);
            else cache.set(page, node);
        }
    }

    private void writePage(int page, IndexTreeNode node) throws IOException {
        try (DataWriter out = file.openWriter(page)) {
            node.write(out);
        }
    }

    final void freePage(int page) throws IOException {
        // Dropping the cache entry first leaves no copy of the node in the cache once its page is
        // freed.
        cache.remove(page);
        file.free(page);
    }

    /**
     * Frees every page below the given node, children before their parent. A node with count keys
     * has count + 1 children, hence i <= count. The page of the node passed in is left for the
     * caller.
     */
    private void clearNode(IndexTreeNode node) throws IOException {
        if (node.isLeaf()) {
            return;
        }
        int count = node.size();
        for (int i = 0; i <= count; i += 1) {
            int page = node.getChild(i);
            IndexTreeNode child = getPage(page);
            clearNode(child);
            freePage(page);
            reportProgress();
        }
    }

    private void reportProgress() {
        clearedCount++;
        long time = System.currentTimeMillis();
        // Prints progress at most once each 1000 ms, however many pages are freed.
        if (time - lastLogTime > 1000) {
            lastLogTime = time;
            System.out.println("  Clear " + operationName + "... " + clearedCount);
        }
    }

    private void beginClear(String operation) throws IOException {
        operationName = operation;
        clearedCount = 0;
        lastLogTime = System.currentTimeMillis();
        clearNode(rootNode);
    }

    public void reset(String name) throws IOException {
        writeLock.lock();
        try {
            if (openCount == 0) {
                // With no cursor open, the file is closed, so it is opened for this call only and
                // closed again below.
                openFile();
            }
            markDirty();
            beginClear(name);
            // After every page below the root is freed, the root becomes an empty leaf at the same
            // rootNodePage.
            rootNode = new IndexTreeNode(definition, leafMax, true, 0);
            changeCount = 0;
            if (openCount == 0) {
                file.close();
                file = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void truncate() throws IOException {
        writeLock.lock();
        try {
            if (openCount == 0) {
                openFile();
            }
            markDirty();
            changeCount = 0;
            rootNode = new IndexTreeNode(definition, leafMax, true, 0);
            // Unlike reset, the pages are not walked one by one. The whole file is reset, and the
            // root becomes an empty leaf.
            file.reset();
            if (openCount == 0) {
                file.close();
                file = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void drop(String name) throws IOException {
        writeLock.lock();
        try {
            // Dropping is refused while any cursor is open, since those cursors would point into
            // freed pages.
            if (openCount != 0) {
                throw new IOException("No se puede destruir el índice porque tiene accesos.");
            }
            openFile();
            markDirty();
            beginClear(name);
            // clearNode frees only the pages below the root, so the root node's page and the
            // header page are freed here by hand.
            file.free(rootNodePage);
            file.free(rootPage);
            file.close();
            file = null;
        } finally {
            writeLock.unlock();
        }
    }

    private void openFile() throws IOException {
        assert file == null;
        assert this.rootPage > 0;
        file = fileFactory.openData(this.rootPage, this.readOnly);
    }

    public IndexTreeCursor openCursor() throws IOException {
        writeLock.lock();
        try {
            // The first cursor opens the file. Each cursor returned here must be closed so that
            // release brings openCount back down.
            if (openCount == 0 && file == null) {
                openFile();
            }
            openCount++;
            return new IndexTreeCursor(this);
        } finally {
            writeLock.unlock();
        }
    }
}
