/*
 * Reads a byte stream spread over a chain of pages, where each page starts with a 4-byte link to
 * the next one and 0 ends the chain. Pages are loaded one at a time into the factory's shared
 * buffer. open takes the factory lock and leaves it held on success so the buffer cannot change
 * underneath, and close releases it.
 */
package app.accounting;

import java.io.EOFException;
import java.io.IOException;

class PageDataInput extends DataReader {
    private int nextPage;
    final FileHandle data;

    PageDataInput(FileHandle data) {
        super();
        this.data = data;
    }

    /**
     * On failure the lock is released here; on success it stays held until close.
     */
    final void open(int pageId) throws IOException {
        boolean completed = false;
        data.pageFile.lock.lock();
        try {
            assert !data.closed;
            loadPage(pageId);
            completed = true;
        } finally {
            if (!completed) {
                data.pageFile.lock.unlock();
            }
        }
    }

    /**
     * Returns the payload bytes of the loaded page, with the buffer placed just past the link.
     */
    private int loadPage(int pageId) throws IOException {
        // Following a 0 link means reading past the end of the chain, which raises EOFException.
        if (pageId == 0) {
            throw new EOFException();
        }
        data.read(pageId, data.pageFile.buffer, false);
        nextPage = data.pageFile.buffer.getInt(0);
        data.pageFile.buffer.rewind();
        data.pageFile.buffer.position(4);
        return data.pageFile.buffer.remaining();
    }

    @Override
    public void close() {
        nextPage = 0;
        data.pageFile.lock.unlock();
    }

    @Override
    protected byte readByte() throws IOException {
        if (!data.pageFile.buffer.hasRemaining()) {
            loadPage(nextPage);
        }
        return data.pageFile.buffer.get();
    }

    /**
     * Copies what is left of the current page, then loads the next page each time the buffer runs
     * dry, until length bytes have been read.
     */
    @Override
    public void readBytes(byte[] bytes, int index, int length)
            throws IOException {
        while (length > 0) {
            int result = Math.min(length, data.pageFile.buffer.remaining());
            if (result == 0) {
                result = Math.min(length, loadPage(nextPage));
            }
            data.pageFile.buffer.get(bytes, index, result);
            index += result;
            length -= result;
        }
    }

    /**
     * The fast path needs the whole value in the current page; a value that would cross a page
     * boundary goes through the DataReader version.
     */
    @Override
    public short readShort() throws IOException {
        return (data.pageFile.buffer.remaining() >= 2)
                ? data.pageFile.buffer.getShort() : super.readShort();
    }

    @Override
    public int readInt() throws IOException {
        return (data.pageFile.buffer.remaining() >= 4)
                ? data.pageFile.buffer.getInt() : super.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return (data.pageFile.buffer.remaining() >= 8)
                ? data.pageFile.buffer.getLong() : super.readLong();
    }
}
