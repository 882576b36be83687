/*
 * Writes a byte stream into a page chain starting at an existing page, reusing the chain's pages
 * in order and allocating new ones when it runs out. Payload is built in the factory's shared
 * buffer, and each page is written when the stream moves past it. open takes the factory lock and
 * close releases it, after ending the chain and freeing any leftover tail.
 */
package app.accounting;

import java.io.IOException;

class PageDataOutput extends DataWriter {
    /**
     * Page whose payload is in the buffer; 0 means the writer is not open.
     */
    private int currentPage;
    /**
     * Next page of the old chain to overwrite, or 0 when new pages must be allocated.
     */
    private int nextPage;
    final FileHandle data;

    PageDataOutput(FileHandle data) {
        super();
        this.data = data;
    }

    final void open(int pageId) throws IOException {
        boolean completed = false;
        data.pageFile.lock.lock();
        try {
            assert !data.closed;
            assert pageId > 0;
            // Only the 4-byte link is read, through headBuffer; write=true makes the factory
            // writable, and the payload in the buffer is then overwritten from byte 4.
            data.read(pageId, data.pageFile.headBuffer, true);
            nextPage = data.pageFile.buffer.getInt(0);
            currentPage = pageId;
            data.pageFile.buffer.rewind();
            data.pageFile.buffer.position(4);
            completed = true;
        } finally {
            if (!completed) {
                data.pageFile.lock.unlock();
            }
        }
    }

    /**
     * Saves the full current page and moves on, returning the payload bytes available in the next
     * page.
     */
    private int advance() throws IOException {
        if (nextPage == 0) {
            // The new page is linked from the current one before that page is written and is
            // counted on the handle.
            int pageId = data.pageFile.allocatePage();
            data.pageFile.buffer.putInt(0, pageId);
            data.count++;
            data.write(currentPage, data.pageFile.buffer);
            currentPage = pageId;
        } else {
            // The next page's old link is kept, so a rewrite shorter than the old chain can stop
            // early and free the rest.
            data.write(currentPage, data.pageFile.buffer);
            data.read(nextPage, data.pageFile.headBuffer, false);
            currentPage = nextPage;
            nextPage = data.pageFile.buffer.getInt(0);
        }
        data.pageFile.buffer.rewind();
        data.pageFile.buffer.position(4);
        return data.pageFile.buffer.remaining();
    }

    @Override
    public void close() throws IOException {
        try {
            if (currentPage == 0) {
                return;
            }
            // Rellena el resto con ceros
            data.pageFile.buffer.putInt(0, 0);
            for (int len = data.pageFile.buffer.remaining(); len > 0; len--) {
                data.pageFile.buffer.put((byte) 0);
            }
            // A link of 0 in the written page ends the chain here.
            data.write(currentPage, data.pageFile.buffer);
            // Pages of the old chain beyond this point are no longer reachable and are freed.
            if (nextPage != 0) {
                data.free(nextPage);
            }
            currentPage = 0;
        } finally {
            // The lock is released even on the early return when the writer was not open.
            data.pageFile.lock.unlock();
        }
    }

    @Override
    protected void writeRawByte(byte x) throws IOException {
        if (!data.pageFile.buffer.hasRemaining()) {
            advance();
        }
        data.pageFile.buffer.put(x);
    }

    /**
     * Fills the current page, then advances to a new page each time it is full, until length bytes
     * are written.
     */
    @Override
    public void writeRawBytes(byte[] bytes, int index, int length) throws IOException {
        while (length > 0) {
            int result = Math.min(length, data.pageFile.buffer.remaining());
            if (result == 0) {
                result = Math.min(length, advance());
            }
            data.pageFile.buffer.put(bytes, index, result);
            index += result;
            length -= result;
        }
    }

    /**
     * A value that would not fit in the current page goes through the DataWriter version instead
     * of a single put.
     */
    @Override
    public void writeShort(int x) throws IOException {
        if (data.pageFile.buffer.remaining() >= 2) {
            data.pageFile.buffer.putShort((short) x);
        } else {
            super.writeShort(x);
        }
    }

    @Override
    public void writeInt(int x) throws IOException {
        if (data.pageFile.buffer.remaining() >= 4) {
            data.pageFile.buffer.putInt(x);
        } else {
            super.writeInt(x);
        }
    }

    @Override
    public void writeLong(long x) throws IOException {
        if (data.pageFile.buffer.remaining() >= 8) {
            data.pageFile.buffer.putLong(x);
        } else {
            super.writeLong(x);
        }
    }
}
