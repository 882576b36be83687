/*
 * Reads back the whole objects that ValueWriter puts into a shared StreamPair buffer, so no bytes
 * are decoded. Each typed read takes the next object and casts it to the requested type.
 */
package client.jdbc;

import app.accounting.DataReader;

import java.io.IOException;
import java.math.BigDecimal;

import lib.util.XDate;
import lib.util.XTime;

class ValueReader extends DataReader {
    final StreamPair pipe;

    ValueReader(StreamPair stream) {
        pipe = stream;
    }

    /**
     * Byte-level reads have no meaning for a buffer of objects, so they throw
     * UnsupportedOperationException.
     */
    @Override
    protected byte readByte() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        // The object at the head must be an Integer, which the cast unboxes; a Short or Long there
        // throws ClassCastException.
        return (int)readObject();
    }

    @Override
    public short readShort() throws IOException {
        // Matches ValueWriter.writeShort, which queues a Short; an Integer at the head would throw
        // ClassCastException.
        return (short)readObject();
    }

    @Override
    public int readInt() throws IOException {
        return (int)readObject();
    }

    @Override
    public long readLong() throws IOException {
        return (long)readObject();
    }

    @Override
    public BigDecimal readDecimal() throws IOException {
        return (BigDecimal)readObject();
    }

    @Override
    public BigDecimal readDecimalScale(int scale) throws IOException {
        // The scale argument is ignored; the BigDecimal comes back exactly as it was written.
        return (BigDecimal)readObject();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return (boolean)readObject();
    }

    @Override
    public char readChar() throws IOException {
        return (char)readObject();
    }

    @Override
    public String readString() throws IOException {
        return (String)readObject();
    }

    @Override
    public String readBoundedString(int length) throws IOException {
        return (String)readObject();
    }

    @Override
    public XDate readDate() throws IOException {
        return (XDate)readObject();
    }

    @Override
    public XTime readTime() throws IOException {
        return (XTime)readObject();
    }

    @Override
    public void readBytes(byte[] bytes, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readBitFlags(Object[] flags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public Object readObject() throws IOException {
        // Once this reader is closed, every read fails, even while values are still queued.
        if (pipe.readerClosed) {
            throw new IOException("PCStream closed");
        }
        return pipe.buffer.removeFirst();
    }

    @Override
    public Object readTypedValue(int type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int remaining() {
        // Reports 1 for any non-empty buffer, not the number of values: three queued values still
        // give 1.
        return pipe.buffer.isEmpty() ? 0 : 1;
    }

    @Override
    public boolean hasRemaining() {
        return !pipe.buffer.isEmpty();
    }

    @Override
    public void close() {
        // ValueWriter also checks readerClosed, so closing the reader makes further writes fail.
        pipe.readerClosed = true;
    }
}
