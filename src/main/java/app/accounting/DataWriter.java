/*
 * Turns values into a compact binary form using two abstract primitives, writeRawByte and
 * writeRawBytes, which subclasses connect to a real destination. Integers are written big-endian,
 * strings as character codes ended by a zero tag, and decimals as a scale byte plus an eight-byte
 * unscaled value. writeObject puts a one-byte type tag before each value so it can be read back
 * without a schema, and it recurses into lists and maps. writeTypedObject leaves the tag out
 * because the declared type already fixes the layout. Input streams go to an optional stream sink,
 * which must be set first, and only a marker tag stays in the data.
 */
package app.accounting;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lib.util.ByteArray;
import lib.util.XDate;
import lib.util.XTime;

public abstract class DataWriter implements AutoCloseable {
    
    public final void setStreamSink(Consumer consumer) {
        this.streamSink = consumer;
    }
    
    /**
     * Only the low eight bits of i are written, so tags, scales and character codes must fit in
     * one byte; subclasses may override this with a direct write.
     */
    public void writeTag(int i) throws IOException {
        this.writeRawByte((byte) i);
    }
    public final void writeBytes(byte[] arr) throws IOException {
        this.writeRawBytes(arr, 0, arr.length);
    }
    public void writeBoolean(boolean b) throws IOException {
        this.writeTag(b ? 1 : 0);
    }
    public void writeChar(char c) throws IOException {
        // Each character becomes a single tag byte through StringAppender.toCode, so a string
        // costs one byte per character.
        this.writeTag(StringAppender.toCode(c));
    }
    public void writeString(String s) throws IOException {
        // The trailing zero tag marks the end of the string, so an empty string is written as that
        // single byte.
        this.writeChars(s, s.length());
        this.writeTag(0);
    }
    /**
     * A size of 0 means no limit. With size 4, "abc" is written as three codes plus the zero
     * terminator. "abcd" is written as exactly four codes with no terminator, because the width
     * already marks the end. "abcde" throws an IOException.
     */
    public void writeFixedString(String s, int size) throws IOException {
        int len = s.length();
        if (size == 0 || len < size) {
            this.writeChars(s, len);
            this.writeTag(0);
        } else if (len == size) {
            this.writeChars(s, len);
        } else {
            throw new IOException();
        }
    }
    /**
     * Big-endian: the high byte goes first, so 0x1234 is written as 12 then 34, and any higher
     * bits of val are dropped.
     */
    public void writeShort(int val) throws IOException {
        this.writeRawByte(this.intByte1(val));
        this.writeRawByte(this.intByte0(val));
    }
    /**
     * Big-endian four bytes: 0x01020304 is written as 01 02 03 04.
     */
    public void writeInt(int val) throws IOException {
        this.writeRawByte(this.intByte3(val));
        this.writeRawByte(this.intByte2(val));
        this.writeRawByte(this.intByte1(val));
        this.writeRawByte(this.intByte0(val));
    }
    public void writeLong(long val) throws IOException {
        this.writeRawByte(this.longByte7(val));
        this.writeRawByte(this.longByte6(val));
        this.writeRawByte(this.longByte5(val));
        this.writeRawByte(this.longByte4(val));
        this.writeRawByte(this.longByte3(val));
        this.writeRawByte(this.longByte2(val));
        this.writeRawByte(this.longByte1(val));
        this.writeRawByte(this.longByte0(val));
    }
    /**
     * The value must fit in a signed long, with a scale of at most 16. For 12.34, the scale 2 is
     * written as one tag byte, followed by the unscaled 1234 as an eight-byte long.
     */
    public void writeDecimal(BigDecimal bd) throws IOException {
        int scale = bd.scale();
        BigInteger unscaledVal = bd.unscaledValue();
        if (scale > 16 || unscaledVal.bitLength() > 63) {
            throw new IOException();
        }
        this.writeTag(scale);
        this.writeLong(unscaledVal.longValue());
    }
    /**
     * With scale -1, the value's own scale is written, as in writeDecimal. Otherwise the expected
     * scale is known from the type and is not written. The value's scale must then match it
     * exactly, so 1.5 against scale 2 throws instead of being rescaled.
     */
    public void writeScaledDecimal(BigDecimal bd, int scale) throws IOException {
        int scale2 = bd.scale();
        BigInteger unscaledVal = bd.unscaledValue();
        if (scale2 > 16 || unscaledVal.bitLength() > 63) {
            throw new IOException();
        }
        if (scale == -1) {
            this.writeTag(scale2);
        } else if (scale2 != scale) {
            throw new IOException();
        }
        this.writeLong(unscaledVal.longValue());
    }
    public void writeDate(XDate date) throws IOException {
        this.writeInt(date.getInt());
    }
    public void writeTime(XTime time) throws IOException {
        this.writeInt(time.getInt());
    }
    
    /**
     * Only the first length entries are written, with no count prefix, so the reader must already
     * know length.
     */
    public final void writeIntArray(int[] ints, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            this.writeInt(ints[i]);
        }
    }
    public final void writeBuffer(ByteArray buf) throws IOException {
        this.writeBytes(buf.getBytes());
    }
    
    /**
     * Packs one presence bit per object: bit i of each byte stands for the i-th object of its
     * group of eight. For [a, null, b], one byte 0b101 (5) is written; ten objects need two bytes,
     * and an empty array writes nothing.
     */
    public void writeNullMask(Object[] objs) throws IOException {
        int i = 0;
        int mask = 0;
        for (Object obj : objs) {
            if (obj != null) {
                mask |= 1 << i;
            }
            i++;
            if (i == 8) {
                this.writeTag(mask);
                i = 0;
                mask = 0;
            }
        }
        if (i != 0) {
            this.writeTag(mask);
        }
    }
    
    public final void writeByteArray(byte[] bytes) throws IOException {
        this.writeInt(bytes.length);
        this.writeBytes(bytes);
    }
    /**
     * A null writes tag 0 alone; every other supported type writes its tag followed by its
     * payload. A BlobStream writes just tag 16. An InputStream is handed to the stream sink before
     * that same tag, so its bytes travel outside this data. With no sink set, an InputStream falls
     * through to the AssertionError like any unsupported type.
     */
    public void writeObject(Object obj) throws IOException {
        if (obj == null) {
            this.writeTag(0);
            return;
        }
        if (obj instanceof Byte) {
            this.writeTag(1);
            this.writeTag((Byte) obj);
        } else if (obj instanceof Short) {
            this.writeTag(2);
            this.writeShort((Short) obj);
        } else if (obj instanceof Integer) {
            this.writeTag(3);
            this.writeInt((Integer) obj);
        } else if (obj instanceof Long) {
            this.writeTag(4);
            this.writeLong((Long) obj);
        } else if (obj instanceof BigDecimal) {
            // The decimal tag is the packed type code built in the static block, not a literal
            // number.
            this.writeTag(DataWriter.decimalType);
            this.writeDecimal((BigDecimal) obj);
        } else if (obj instanceof Boolean) {
            this.writeTag(6);
            this.writeBoolean((Boolean) obj);
        } else if (obj instanceof Character) {
            this.writeTag(7);
            this.writeChar((Character) obj);
        } else if (obj instanceof String) {
            this.writeTag(8);
            this.writeString((String) obj);
        } else if (obj instanceof XDate) {
            this.writeTag(11);
            this.writeDate((XDate) obj);
        } else if (obj instanceof XTime) {
            this.writeTag(12);
            this.writeTime((XTime) obj);
        } else if (obj instanceof byte[]) {
            this.writeTag(13);
            this.writeByteArray((byte[]) obj);
        } else if (obj instanceof List) {
            this.writeTag(14);
            this.writeList((List) obj);
        } else if (obj instanceof Map) {
            this.writeTag(15);
            this.writeMap((Map) obj);
        } else if (obj instanceof BlobStream) {
            this.writeTag(16);
        } else if (obj instanceof InputStream && this.streamSink != null) {
            this.streamSink.accept((InputStream) obj);
            this.writeTag(16);
        } else {
            throw new AssertionError("Tipo erróneo: " + obj.getClass());
        }
    }
    /**
     * No type tag is written here. The payload layout is chosen from the base type that
     * ValueUtils.getType extracts from type, and sizes come from ValueUtils.getSize, so the reader
     * must already know the same type. Codes 8 and 9 both write fixed-width strings, 16 writes
     * nothing, and 0 expects a null object.
     */
    public void writeTypedObject(Object obj, int type) throws IOException {
        switch (ValueUtils.getType(type)) {
            case 0:
                assert obj == null;
                break;
            case 15:
                this.writeMap((Map) obj);
                break;
            case 9:
            case 8:
                this.writeFixedString((String) obj, ValueUtils.getSize(type));
                break;
            case 14:
                this.writeList((List) obj);
                break;
            case 16:
                break;
            case 6:
                this.writeBoolean((Boolean) obj);
                break;
            case 1:
                this.writeTag((Byte) obj);
                break;
            case 12:
                this.writeTime((XTime) obj);
                break;
            case 11:
                this.writeDate((XDate) obj);
                break;
            case 3:
                this.writeInt((Integer) obj);
                break;
            case 4:
                this.writeLong((Long) obj);
                break;
            case 2:
                this.writeShort((Short) obj);
                break;
            case 5:
                this.writeScaledDecimal((BigDecimal) obj, ValueUtils.getSize(type));
                break;
            case 7:
                this.writeChar((Character) obj);
                break;
            case 10:
                this.writeString((String) obj);
                break;
            case 13:
                this.writeByteArray((byte[]) obj);
                break;
            default:
                throw new AssertionError("Tipo erróneo: " + type);
        }
    }
    
    /**
     * The binary base reports false here and rejects fallback writes; subclasses that produce text
     * can override both methods.
     */
    public boolean isTextMode() {
        return false;
    }
    public void writeFallback(Object obj) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * flush and close do nothing in the base; stream-backed subclasses pass them on to their
     * stream.
     */
    public void flush() throws IOException {
    }
    @Override
    public void close() throws IOException {
    }
    
    protected abstract void writeRawByte(byte b) throws IOException;
    public abstract void writeRawBytes(byte[] arr, int offset, int length) throws IOException;
    
    /**
     * Elements go through writeObject, so each carries its own tag and lists may nest.
     */
    private void writeList(List list) throws IOException {
        this.writeInt(list.size());
        for (Object obj : list) {
            this.writeObject(obj);
        }
    }
    /**
     * Keys are cast to String and written without a tag; values go through writeObject. A map with
     * a non-String key fails with ClassCastException.
     */
    private void writeMap(Map map) throws IOException {
        this.writeInt(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            this.writeString((String) entry.getKey());
            this.writeObject(entry.getValue());
        }
    }
    
    private void writeChars(String s, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            this.writeChar(s.charAt(i));
        }
    }
    
    private byte intByte0(int x) {
        return (byte) x;
    }
    private byte intByte1(int x) {
        return (byte) (x >> 8);
    }
    private byte intByte2(int x) {
        return (byte) (x >> 16);
    }
    private byte intByte3(int x) {
        return (byte) (x >> 24);
    }
    private byte longByte0(long x) {
        return (byte) x;
    }
    private byte longByte1(long x) {
        return (byte) (x >> 8);
    }
    private byte longByte2(long x) {
        return (byte) (x >> 16);
    }
    private byte longByte3(long x) {
        return (byte) (x >> 24);
    }
    private byte longByte4(long x) {
        return (byte) (x >> 32);
    }
    private byte longByte5(long x) {
        return (byte) (x >> 40);
    }
    private byte longByte6(long x) {
        return (byte) (x >> 48);
    }
    private byte longByte7(long x) {
        return (byte) (x >> 56);
    }
    
    /**
     * Set through setStreamSink before writing objects that contain InputStreams; while it is
     * null, streams are rejected.
     */
    private Consumer streamSink;
    
    /**
     * Type-and-size code for a decimal whose scale is not fixed, built from base type 5 and size
     * -1, the same -1 convention that writeScaledDecimal uses.
     */
    private static final int decimalType;
    
    static {
        decimalType = ValueUtils.packTypeSize(5, -1);
    }
    
}
