/*
 * Reads DataReader primitives directly from an InputStream and turns every end of stream into an
 * EOFException, so a truncated record fails instead of returning partial data.
 */
package app.accounting;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamDataReader extends DataReader {
    
    public StreamDataReader(InputStream inStream) {
        super();
        this.input = inStream;
    }
    
    @Override
    protected byte readByte() throws IOException {
        return (byte) this.readUnsignedByte();
    }
    @Override
    public int readUnsignedByte() throws IOException {
        int i = this.input.read();
        if (i < 0) {
            throw new EOFException();
        }
        return i;
    }
    @Override
    public void readBytes(byte[] arr, int offset, int length) throws IOException {
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        int count = 0;
        while (count < length) {
            // A single read may return fewer bytes than asked, so reading repeats until length
            // bytes have arrived; a zero length reads nothing.
            int bytesRead = this.input.read(arr, offset + count, length - count);
            if (bytesRead < 0) {
                throw new EOFException();
            }
            count += bytesRead;
        }
    }
    @Override
    public void skip(int skip) throws IOException {
        int skipCount = 0;
        while (skipCount < skip) {
            int skipped = (int) this.input.skip(skip - skipCount);
            // InputStream.skip may skip nothing even when the stream has not ended, so one byte is
            // read to tell a stall from the end of the stream.
            if (skipped <= 0) {
                int read = this.input.read();
                if (read < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            skipCount += skipped;
        }
    }
    @Override
    public int remaining() throws IOException {
        // Returns InputStream.available, which estimates the bytes readable without blocking
        // rather than counting the bytes left in the data.
        return this.input.available();
    }
    @Override
    public void close() throws IOException {
        this.input.close();
    }
    
    private final InputStream input;
    
}
