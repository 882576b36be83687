package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Big-endian binary decoder over a raw byte source, the mirror of DataWriter. Subclasses provide
 * readByte and readBytes, and remaining and skip where they can.
 */
public abstract class DataReader implements AutoCloseable {

    protected abstract byte readByte() throws IOException;
    public abstract void readBytes(byte[] arr, int offset, int length) throws IOException;

    public int remaining() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void skip(int n) throws IOException {
        while (n-- > 0) {
            this.readByte();
        }
    }

    public boolean hasRemaining() throws IOException {
        return this.remaining() > 0;
    }

    /**
     * Readers that pass whole objects (instead of bytes) answer true; see DataWriter.isTextMode.
     */
    public boolean isNull() {
        return false;
    }

    public int readUnsignedByte() throws IOException {
        return this.readByte() & 0xFF;
    }
    public int readTag() throws IOException {
        return this.readUnsignedByte();
    }
    public void expectByte(int b) throws IOException {
        int read = this.readUnsignedByte();
        if (read != (b & 0xFF)) {
            throw new IOException("Error de lectura: " + read + " != " + (b & 0xFF));
        }
    }
    public boolean readBoolean() throws IOException {
        return this.readUnsignedByte() != 0;
    }
    public char readChar() throws IOException {
        return StringAppender.toChar(this.readUnsignedByte());
    }
    public short readShort() throws IOException {
        int b1 = this.readUnsignedByte();
        return (short) ((b1 << 8) | this.readUnsignedByte());
    }
    public int readInt() throws IOException {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val = (val << 8) | this.readUnsignedByte();
        }
        return val;
    }
    public long readLong() throws IOException {
        long val = 0;
        for (int i = 0; i < 8; i++) {
            val = (val << 8) | this.readUnsignedByte();
        }
        return val;
    }
    public final void readInts(int[] ints, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            ints[i] = this.readInt();
        }
    }

    /** Chars up to the 0 tag. */
    public String readString() throws IOException {
        return this.readBoundedString(0);
    }
    /**
     * A size of 0 means unbounded; otherwise the string ends at a 0 tag or after size chars, as
     * DataWriter.writeFixedString writes it.
     */
    public String readBoundedString(int size) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (size == 0 || sb.length() < size) {
            int code = this.readUnsignedByte();
            if (code == 0) {
                break;
            }
            sb.append(StringAppender.toChar(code));
        }
        return sb.toString();
    }
    public BigDecimal readDecimal() throws IOException {
        return this.readDecimalScale(-1);
    }
    /** A scale of -1 means the scale is read from the stream. */
    public BigDecimal readDecimalScale(int scale) throws IOException {
        if (scale == -1) {
            scale = this.readUnsignedByte();
            if (scale > 16) {
                throw new IOException("Escala errónea: " + scale);
            }
        }
        return new BigDecimal(BigInteger.valueOf(this.readLong()), scale);
    }
    public XDate readDate() throws IOException {
        return new XDate(this.readInt());
    }
    public XTime readTime() throws IOException {
        return new XTime(this.readInt());
    }
    /** Length-prefixed bytes, as DataWriter.writeByteArray. */
    public byte[] readBytesBlock() throws IOException {
        int len = this.readInt();
        if (len < 0) {
            throw new IOException("Longitud errónea: " + len);
        }
        byte[] bytes = new byte[len];
        this.readBytes(bytes, 0, len);
        return bytes;
    }

    /**
     * Reads the mask of DataWriter.writeNullMask: a set bit leaves a non-null mark in the cell, a
     * clear bit leaves null.
     */
    public void readBitFlags(Object[] flags) throws IOException {
        int bits = 0;
        for (int i = 0; i < flags.length; i++) {
            if ((i & 7) == 0) {
                bits = this.readUnsignedByte();
            }
            flags[i] = (bits & (1 << (i & 7))) != 0 ? Boolean.TRUE : null;
        }
    }

    /** A value with its one-byte type tag, as DataWriter.writeObject. */
    public Object readObject() throws IOException {
        int tag = this.readUnsignedByte();
        if (tag == 0) {
            return null;
        }
        if (ValueUtils.getType(tag) == 5) {
            return this.readDecimal();
        }
        return this.readTypedValue(tag);
    }

    /** A value of a known column type, as DataWriter.writeTypedObject. */
    public Object readTypedValue(int type) throws IOException {
        switch (ValueUtils.getType(type)) {
            case 0:
                return null;
            case 1:
                return (byte) this.readUnsignedByte();
            case 2:
                return this.readShort();
            case 3:
                return this.readInt();
            case 4:
                return this.readLong();
            case 5:
                return this.readDecimalScale(ValueUtils.getSize(type));
            case 6:
                return this.readBoolean();
            case 7:
                return this.readChar();
            case 8:
            case 9:
                return this.readBoundedString(ValueUtils.getSize(type));
            case 10:
                return this.readString();
            case 11:
                return this.readDate();
            case 12:
                return this.readTime();
            case 13:
                return this.readBytesBlock();
            case 14: {
                int n = this.readInt();
                XArray list = new XArray(n);
                for (int i = 0; i < n; i++) {
                    list.add(this.readObject());
                }
                return list;
            }
            case 15: {
                int n = this.readInt();
                XMap map = new XMap(n);
                for (int i = 0; i < n; i++) {
                    String key = this.readString();
                    map.put(key, this.readObject());
                }
                return map;
            }
            case 16:
                return new BlobStream(null);
            default:
                throw new IOException("Tipo erróneo: " + type);
        }
    }

    /** Skips a value of a known column type. */
    public void skipTypedValue(int type) throws IOException {
        int size = ValueUtils.sizeOfType(type);
        int t = ValueUtils.getType(type);
        if (size > 0 && t != 8 && t != 9) {
            this.skip(size);
        } else {
            this.readTypedValue(type);
        }
    }

    @Override
    public void close() throws IOException {
    }
}
