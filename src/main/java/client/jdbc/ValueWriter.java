/*
 * Queues each written value as a whole object in a StreamPair buffer, for the ValueReader on the
 * same pair to take. Every supported write goes through writeFallback, and byte-level writes are
 * rejected.
 */
package client.jdbc;

import app.accounting.DataWriter;
import app.accounting.ValueUtils;

import java.io.IOException;
import java.math.BigDecimal;

import lib.util.XDate;
import lib.util.XTime;

final class ValueWriter extends DataWriter {
    final StreamPair pipe;

    ValueWriter(StreamPair stream) {
        pipe = stream;
    }

    @Override
    protected void writeRawByte(byte value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTag(int index) throws IOException {
        // The tag index is queued as a plain Integer, so the reader takes it back with readInt.
        writeFallback(index);
    }

    @Override
    public void writeShort(int value) throws IOException {
        // Narrows to short before boxing, so 70000 becomes 4464 (70000 - 65536) and readShort
        // receives that value.
        writeFallback((short)value);
    }

    @Override
    public void writeInt(int value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeLong(long value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeDecimal(BigDecimal value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeScaledDecimal(BigDecimal value, int scale) throws IOException {
        // The scale is dropped here, as is the length in writeFixedString; the value is queued
        // unchanged.
        writeFallback(value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeChar(char value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeString(String value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeFixedString(String value, int length) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeDate(XDate value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeTime(XTime value) throws IOException {
        writeFallback(value);
    }

    @Override
    public void writeRawBytes(byte[] bytes, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeNullMask(Object[] mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeObject(Object value) throws IOException {
        // Objects pass through ValueUtils.toStorable first, so the reader receives whatever that
        // call returns.
        writeFallback(ValueUtils.toStorable(value));
    }

    @Override
    public void writeTypedObject(Object value, int type) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isTextMode() {
        return true;
    }

    @Override
    public void writeFallback(Object value) throws IOException {
        // A write fails if either end is closed, so nothing is queued once the reader has stopped
        // taking values.
        if (pipe.readerClosed || pipe.writerClosed) {
            throw new IOException("PCStream closed");
        }
        pipe.buffer.enqueue(value);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // The reader does not check writerClosed, so values already queued stay readable after
        // this close.
        pipe.writerClosed = true;
    }
}
