/*
 * Stores typed field values as runs of long words in a shared slots array, and moves them to and
 * from Java objects and a binary stream. A field starts at index pos, and its width comes from
 * fieldSize. Its first word doubles as a null flag: Long.MIN_VALUE means null and Long.MAX_VALUE
 * means ValueUtils.NULL_MARKER. Every operation dispatches on ValueUtils.getType(type), with
 * ValueUtils.getSize(type) giving a string's length or a decimal's scale. Packed strings keep
 * character k in byte k%8 of word k/8, low byte first, and zero everything after the text; the
 * length search, comparisons and hashing depend on that.
 */
package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Codificador de valores en campos de un array de longs.
 *
 * Las cadenas se empaquetan a razón de ocho caracteres por palabra,
 * con relleno de ceros al final.
 */
public final class ValueCodec {

    /**
     * Holds 10^0 through 10^16, one entry for each allowed decimal scale (0 to 16), so
     * compareScaled can rescale by table lookup; 10^16 still fits in a long.
     */
    private static final long[] powersOfTen = new long[17];

    // Call to leave powersOfTen ready.
    static {
        powersOfTen[0] = 1;
        // Each entry is ten times the previous one, e.g. entry 3 is 10 * 100 = 1000.
        for (int k = 1; k < powersOfTen.length; k++) {
            powersOfTen[k] = 10 * powersOfTen[k - 1];
        }
    }

    /**
     * Lee un campo desde un flujo de entrada.
     * @param slots campos de los valores leídos
     * @param type tipo con el que leer
     * @param pos posición del campo al que se accede
     */
    protected static void readField(long[] slots, int type,
            int pos, DataReader reader) throws IOException {
        // The stream carries no null flag, so every call consumes one value's bytes and overwrites
        // the field's first word.
        switch (ValueUtils.getType(type)) {
        case 1:
            // Casting the unsigned byte back to byte restores its sign: 0xFF, read as 255, is
            // stored as -1.
            slots[pos] = (byte) reader.readUnsignedByte();
            break;
        case 2:
            slots[pos] = reader.readShort();
            break;
        case 3:
            slots[pos] = reader.readInt();
            break;
        case 4:
            readLongPair(slots, pos, reader);
            break;
        case 5:
            readDecimal(slots, type, pos, reader);
            break;
        case 6:
            slots[pos] = reader.readBoolean() ? 1 : 0;
            break;
        case 7:
            // Character codes stay unsigned, 0 to 255, unlike case 1.
            slots[pos] = reader.readUnsignedByte();
            break;
        case 8:
        case 9:
            readPackedString(slots, type, pos, reader);
            break;
        case 11:
            readDate(slots, pos, reader);
            break;
        case 12:
            readTime(slots, pos, reader);
            break;
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    /**
     * Escribe un campo en un flujo de salida.
     * @param slots campos de los que extraer el valor
     * @param type tipo con el que codificar
     * @param pos posición del campo al que se accede
     */
    protected static void writeField(long[] slots, int type,
            int pos, DataWriter out) throws IOException {
        long l = slots[pos];
        // A null field writes no bytes at all.
        if (l == Long.MIN_VALUE)
            return;
        switch (ValueUtils.getType(type)) {
        case 1:
        case 7:
            out.writeTag((int) l);
            break;
        case 2:
            out.writeShort((int) l);
            break;
        case 3:
        // Dates and times are held in their int form, so they go out as plain ints; readDate and
        // readTime range-check them on the way back in.
        case 11:
        case 12:
            out.writeInt((int) l);
            break;
        case 4:
            writeLongPair(slots, pos, out);
            break;
        case 5:
            // For decimals the first word holds the scale, passed on here as decimals.
            writeDecimal(slots, type, pos, out, (int) l);
            break;
        case 6:
            out.writeBoolean(l != 0);
            break;
        case 8:
        case 9:
            writePackedString(slots, type, pos, out);
            break;
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }


    // Métodos derivados del acceso básico

    private static void readLongPair(long[] slots, int pos,
            DataReader reader) throws IOException {
        // Zeroing the first word keeps a leftover sentinel out of it, so the long in pos + 1 may
        // take any value, Long.MIN_VALUE included, without reading as null.
        slots[pos] = 0;
        slots[pos + 1] = reader.readLong();
    }

    private static void writeLongPair(long[] slots, int pos,
            DataWriter out) throws IOException {
        // Only the second word goes on the stream; the first word carries no data for a stored
        // value.
        out.writeLong(slots[pos + 1]);
    }

    private static void readDecimal(long[] slots, int type,
            int pos, DataReader reader) throws IOException {
        // A size of -1 means the type does not fix the scale, so it arrives as a leading byte;
        // otherwise the type's size is the scale and no byte is read.
        int decimals = ValueUtils.getSize(type);
        if (decimals == -1) {
            decimals = reader.readUnsignedByte();
            // Scales above 16 are rejected because powersOfTen only reaches 10^16.
            if (decimals < 0 || decimals > 16) {
                throw new IOException();
            }
        }
        // Same layout as storeDecimal: scale in pos, unscaled value in pos + 1, e.g. 12.50 is
        // stored as 2 and 1250.
        slots[pos] = decimals;
        slots[pos + 1] = reader.readLong();
    }

    private static void writeDecimal(long[] slots, int type,
            int pos, DataWriter out, int decimals) throws IOException {
        int expected = ValueUtils.getSize(type);
        if (expected == -1) {
            // Variable-scale types write the scale byte that readDecimal reads first. Fixed-scale
            // types write none, so a stored scale that differs from the type's would come back
            // wrong; it fails here instead.
            out.writeTag(decimals);
        } else if (expected != decimals) {
            throw new IOException();
        }
        out.writeLong(slots[pos + 1]);
    }

    private static void readDate(long[] slots, int pos,
            DataReader reader) throws IOException {
        int date = reader.readInt();
        // Only the range 0 to 99991231 is checked; values inside it are accepted as they are.
        if (date < 0 || date > 99991231) {
            throw new IOException("Fecha errónea: " + date);
        }
        slots[pos] = date;
    }

    private static void readTime(long[] slots, int pos,
            DataReader reader) throws IOException {
        int time = reader.readInt();
        if (time < 0 || time > 235959999) {
            throw new IOException("Hora errónea: " + time);
        }
        slots[pos] = time;
    }

    private static void readPackedString(long[] slots, int type,
            int pos, DataReader reader) throws IOException {
        // Starting at -1 only lets the outer loop begin; after that, word holds the last byte
        // read, and a zero there ends both loops.
        long word = -1;
        int arrayLen = ValueUtils.getSize(type);
        // Taken before pos advances, so wordLen is the absolute index just past the field's last
        // word.
        int wordLen = packedLength(pos, arrayLen);
        // Reads byte by byte until a zero byte or arrayLen characters, so a full-length string has
        // no terminator on the stream. E.g. arrayLen 10 and bytes A, B, C, 0 give one word with A,
        // B, C in its low three bytes, and the second word is then zeroed.
        for (int k = 0; k < arrayLen && word != 0;) {
            long code = reader.readUnsignedByte();
            // A zero first byte means no more characters; the current word is left to the fill
            // below.
            if (code == 0)
                break;
            k++;
            for (int nic = 8; nic < 64 && k < arrayLen; k++, nic += 8) {
                if ((word = reader.readUnsignedByte()) == 0)
                    break;
                // Byte j of the group is shifted to bit 8*j, so the first character sits in the
                // low byte.
                code |= word << nic;
            }
            slots[pos++] = code;
        }
        // Clears every word after the text, so findLength, comparePacked and hashPacked see zeros
        // past the end.
        Arrays.fill(slots, pos, wordLen, 0);
    }

    private static void writePackedString(long[] slots, int type,
            int pos, DataWriter out) throws IOException {
        int code;
        // Emits bytes low byte first and stops right after a zero byte, which is written, or after
        // arrayLen bytes. E.g. with arrayLen 3, "AB" writes A, B, 0 and "ABC" writes A, B, C,
        // matching how readPackedString stops.
        for (int k = 0, arrayLen = ValueUtils.getSize(type);;) {
            long word = slots[pos++];
            for (int nic = 0; nic < 64; nic += 8) {
                out.writeTag(code = byteAt(word, nic));
                if (code == 0 || ++k == arrayLen)
                    return;
            }
        }
    }

    // Métodos derivados del acceso genérico

    protected static void copyField(long[] slots, long[] other, int type, int pos) {
        // Copies the full width from fieldSize at the same index in both arrays, so a decimal
        // brings its scale word and a string all its words.
        System.arraycopy(other, pos, slots, pos, fieldSize(type));
    }

    protected static void setValue(long[] slots, int type, int pos, Object value) {
        // Null and NULL_MARKER set only the first word; the other words of a wide field keep old
        // content, which getValue, compareField, compareValue and hashField do not read once the
        // first word is a sentinel.
        if (value == null) {
            slots[pos] = Long.MIN_VALUE;
            return;
        }
        if (value == ValueUtils.NULL_MARKER) {
            slots[pos] = Long.MAX_VALUE;
            return;
        }
        // A value of another Java type is re-parsed from its toString() form through
        // ValueUtils.parseValue before the casts below.
        if (!ValueUtils.matchesType(type, value)) {
            value = ValueUtils.parseValue(type, value.toString());
        }
        switch (ValueUtils.getType(type)) {
        case 1:
            slots[pos] = (byte) value;
            break;
        case 2:
            slots[pos] = (short) value;
            break;
        case 3:
            slots[pos] = (int) value;
            break;
        case 4:
            storeLong(slots, pos, (long) value);
            break;
        case 5:
            storeDecimal(slots, pos, (BigDecimal) value);
            break;
        case 6:
            slots[pos] = (boolean) value ? 1 : 0;
            break;
        case 7:
            // Characters are stored as StringAppender codes, the same codes packed strings hold
            // per byte.
            slots[pos] = StringAppender.toCode((char) value);
            break;
        case 8:
        case 9:
            storePackedString(slots, type, pos, (String) value);
            break;
        case 11:
            slots[pos] = ((XDate) value).getInt();
            break;
        case 12:
            slots[pos] = ((XTime) value).getInt();
            break;
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    private static void storeLong(long[] slots, int pos, long value) {
        // As in readLongPair, a zero first word frees pos + 1 to hold any long.
        slots[pos] = 0;
        slots[pos + 1] = value;
    }

    private static void storeDecimal(long[] slots, int pos, BigDecimal value) {
        // A negative scale is folded into the unscaled value, so the stored scale is never below
        // 0: 1.5E+2 (unscaled 15, scale -1) becomes 150 at scale 0.
        if (value.scale() < 0) {
            value = value.setScale(0);
        }
        final BigInteger unscaled = value.unscaledValue();
        final int decimals = value.scale();
        // The scale must index powersOfTen, and the unscaled value must fit a signed long, which
        // holds at most 63 bits besides its sign.
        if (decimals > 16 || unscaled.bitLength() > 63) {
            throw new AssertionError();
        }
        slots[pos] = decimals;
        slots[pos + 1] = unscaled.longValue();
    }

    private static void storePackedString(long[] slots, int type,
            int pos, String value) {
        int valueLen = value.length();
        int arrayLen = ValueUtils.getSize(type);
        // Absolute end index of the field, fixed before pos advances in the loop.
        int wordLen = packedLength(pos, arrayLen);
        if (valueLen > arrayLen) {
            // Values longer than the type's size are handed to ValueUtils.checkLength together
            // with the allowed length.
            ValueUtils.checkLength(value, arrayLen);
        }
        for (int k = 0; k < valueLen;) {
            long code = StringAppender.toCode(value.charAt(k++));
            for (int nic = 8; nic < 64; nic += 8) {
                if (k == valueLen)
                    break;
                code |= (long) StringAppender.toCode(value.charAt(k++)) << nic;
            }
            slots[pos++] = code;
        }
        // Zeroes the unused trailing words; an empty string clears every word of the field.
        Arrays.fill(slots, pos, wordLen, 0);
    }

    // Calcula el índice siguiente a la última palabra usada por una cadena.
    private static int packedLength(int pos, int charLen) {
        // Rounds the character count up to whole words: pos 4 and charLen 10 give 4 + 1 + 1 = 6.
        int wordLen = pos + (charLen >> 3);
        if ((charLen & 7) != 0) {
            wordLen++;
        }
        return wordLen;
    }

    protected static Object getValue(long[] slots, int type, int pos) {
        long handle = slots[pos];
        if (handle == Long.MIN_VALUE)
            return null;
        if (handle == Long.MAX_VALUE)
            return ValueUtils.NULL_MARKER;
        switch (ValueUtils.getType(type)) {
        case 1:
            return (byte) handle;
        case 2:
            return (short) handle;
        case 3:
            return (int) handle;
        case 4:
            // The first word only carries the null flag; the value itself lives in the second
            // word.
            return slots[pos + 1];
        case 5:
            return loadDecimal(slots, pos);
        case 6:
            return handle != 0;
        case 7:
            return StringAppender.toChar((int) handle);
        case 8:
        case 9:
            return loadPackedString(slots, type, pos);
        case 11:
            return new XDate((int) handle);
        case 12:
            return new XTime((int) handle);
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    private static BigDecimal loadDecimal(long[] slots, int pos) {
        int decimals = (int) slots[pos];
        // Rebuilds the value from scale and unscaled long, e.g. 2 and 1250 give 12.50.
        return BigDecimal.valueOf(slots[pos + 1], decimals);
    }

    private static String loadPackedString(long[] slots, int type, int pos) {
        int k = 0;
        int arrayLen = ValueUtils.getSize(type);
        char word[] = new char[arrayLen];
        for (;;) {
            long code = slots[pos++];
            for (int nic = 0; nic < 64; nic += 8) {
                // Stops at the first character that converts to 0 or after arrayLen characters,
                // which covers both terminated and full-length fields.
                if ((word[k] = charAt(code, nic)) == 0
                        || ++k == arrayLen) {
                    return new String(word, 0, k);
                }
            }
        }
    }

    protected static int compareField(long[] slots, long[] other, int type, int pos) {
        switch (ValueUtils.getType(type)) {
        case 1:
        case 2:
        case 3:
            // Single-word types need no sentinel case: Long.MIN_VALUE sorts below and
            // Long.MAX_VALUE above every stored value, so null comes first and NULL_MARKER last.
            return Long.compare(slots[pos], other[pos]);
        case 4:
            // Two-word and packed types check their first words for sentinels themselves before
            // comparing data.
            return compareLongPair(slots, other, pos);
        case 5:
            return compareDecimalPair(slots, other, pos);
        case 6:
            return Long.compare(slots[pos], other[pos]);
        case 7:
            return compareChars(slots[pos], other[pos]);
        case 8:
            return comparePacked(slots, other, type, pos);
        case 9:
            // Type 9 uses the prefix-then-digits order of compareNumeric instead of plain
            // character order.
            return compareNumeric(slots, other, type, pos);
        case 11:
        case 12:
            return Long.compare(slots[pos], other[pos]);
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    protected static int compareValue(long[] slots, int type, int pos, Object value) {
        long handle = slots[pos];
        // Same order as compareField: null before everything, NULL_MARKER after everything, and
        // each equal only to itself.
        if (handle == Long.MIN_VALUE)
            return value == null ? 0 : -1;
        if (handle == Long.MAX_VALUE)
            return value == ValueUtils.NULL_MARKER ? 0 : 1;
        if (value == null)
            return 1;
        if (value == ValueUtils.NULL_MARKER)
            return -1;
        switch (ValueUtils.getType(type)) {
        case 1:
            // The value must already have the field's Java type; unlike setValue, nothing is
            // parsed here, so another type fails in the cast.
            return Byte.compare((byte) handle, (byte) value);
        case 2:
            return Short.compare((short) handle, (short) value);
        case 3:
            return Integer.compare((int) handle, (int) value);
        case 4:
            return compareLong(slots, pos, (long) value);
        case 5:
            return compareDecimal(slots, pos, (BigDecimal) value);
        case 6:
            return Boolean.compare(handle != 0, (boolean) value);
        case 7:
            return ValueUtils.compareChars(StringAppender.toChar((int) handle),
                    (char) value);
        case 8:
            return compareString(slots, type, pos, (String) value);
        case 9:
            return compareNumericString(slots, type, pos, (String) value);
        case 11:
            return Integer.compare((int) handle, ((XDate) value).getInt());
        case 12:
            return Integer.compare((int) handle, ((XTime) value).getInt());
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    // Funciones de comparación

    private static boolean eitherSentinel(long word1, long word2) {
        // True when either first word is a sentinel; callers then let Long.compare of the two
        // words decide, which puts null first and NULL_MARKER last.
        return word1 == Long.MIN_VALUE || word1 == Long.MAX_VALUE
                || word2 == Long.MIN_VALUE || word2 == Long.MAX_VALUE;
    }

    private static int compareLong(long[] slots, int pos, long value) {
        return Long.compare(slots[pos + 1], value);
    }

    private static int compareLongPair(long[] slots, long[] other, int pos) {
        long word1 = slots[pos];
        long word2 = other[pos];
        if (eitherSentinel(word1, word2)) {
            return Long.compare(word1, word2);
        }
        // The pre-increment happens before other[pos] is read, so both sides read word pos + 1.
        return Long.compare(slots[++pos], other[pos]);
    }

    private static int compareDecimalPair(long[] slots, long[] other, int pos) {
        long word1 = slots[pos];
        long word2 = other[pos];
        if (eitherSentinel(word1, word2)) {
            return Long.compare(word1, word2);
        }
        return compareScaled((int) word1, slots[++pos], (int) word2, other[pos]);
    }

    private static int compareDecimal(long[] slots, int pos, BigDecimal value) {
        int decimals1 = (int) slots[pos];
        long unscaled1 = slots[pos + 1];
        final int decimals2 = value.scale();
        final BigInteger unscaled = value.unscaledValue();
        if (decimals2 > 16 || unscaled.bitLength() > 64) {
            throw new AssertionError();
        }
        return compareScaled(decimals1, unscaled1, decimals2, unscaled.longValue());
    }

    private static int compareScaled(int decimals1, long unscaled1, int decimals2, long unscaled2) {
        // Compares unscaled1/10^decimals1 with unscaled2/10^decimals2 without scaling a whole
        // value up, which could overflow a long.
        if (decimals1 == decimals2)
            return Long.compare(unscaled1, unscaled2);
        final int signum1 = Long.signum(unscaled1);
        final int signum2 = Long.signum(unscaled2);
        // Differing signs settle the order at once; equal signs of 0 mean both values are zero.
        if (signum1 != signum2)
            return ValueUtils.orderInts(signum1, signum2);
        if (signum1 == 0)
            return 0;
        final long scale1 = powersOfTen[decimals1];
        final long scale2 = powersOfTen[decimals2];
        // Ambos valores tienen el mismo signo.
        final long int1 = unscaled1 / scale1;
        final long int2 = unscaled2 / scale2;
        if (int1 != int2)
            return ValueUtils.orderLongs(int1, int2);
        // Remainders are smaller than 10^decimals, so scaling one up to at most 10^16 cannot
        // overflow. E.g. 1.25 (125, 2) against 1.3 (13, 1): integer parts 1 and 1, remainders 25
        // and 3, 3 becomes 30, and 25 < 30 gives -1. For -1.25 against -1.3, -25 against -30 gives
        // 1.
        unscaled1 -= int1 * scale1;
        unscaled2 -= int2 * scale2;
        if (decimals1 < decimals2) {
            unscaled1 *= powersOfTen[decimals2 - decimals1];
        } else {
            unscaled2 *= powersOfTen[decimals1 - decimals2];
        }
        return Long.compare(unscaled1, unscaled2);
    }

    private static int compareChars(long word1, long word2) {
        // Sentinels are checked first because the char cast would turn them into ordinary
        // characters.
        if (eitherSentinel(word1, word2)) {
            return Long.compare(word1, word2);
        }
        return ValueUtils.compareChars((char) word1, (char) word2);
    }

    private static int compareString(long[] slots, int type, int pos, String value) {
        int k = 0;
        int valueLen = value.length();
        int wordEnd = pos + fieldSize(type);
        // Walks the packed field and the string together by sort key; compareValue has already
        // handled sentinels.
        for (;;) {
            long word = slots[pos++];
            for (int nic = 0; nic < 64; nic += 8) {
                int slotChar = packedCharCode(word, nic);
                if (k == valueLen) {
                    // When the string ends, the field is equal only if its next byte is the zero
                    // terminator; otherwise the field is longer and sorts after.
                    return slotChar == 0 ? 0 : 1;
                }
                int valueChar = charCode(value.charAt(k++));
                // A field terminator facing a remaining string character is also settled here,
                // through the sort key of character 0.
                if (slotChar != valueChar) {
                    return ValueUtils.orderInts(slotChar, valueChar);
                }
            }
            // Past the field's last word, a string with characters left is longer and sorts after
            // the field.
            if (pos == wordEnd)
                return k < valueLen ? -1 : 0;
        }
    }

    private static int comparePacked(long[] slots, long[] other, int type, int pos) {
        long word1 = slots[pos];
        long word2 = other[pos];
        if (eitherSentinel(word1, word2)) {
            return Long.compare(word1, word2);
        }
        int lastSlot = pos + fieldSize(type) - 1;
        for (;;) {
            // Equal words are skipped whole. Unequal ones are compared from the low byte up, which
            // is string order, and by sort key rather than raw byte, so differing words may still
            // compare equal.
            if (word1 != word2) {
                for (int nic = 0; nic < 64; nic += 8) {
                    int char1 = packedCharCode(word1, nic);
                    int char2 = packedCharCode(word2, nic);
                    if (char1 != char2) {
                        return ValueUtils.orderInts(char1, char2);
                    }
                }
            }
            // Reaching the last word with no difference means equal; bytes after a terminator are
            // zero in both fields, so they never decide.
            if (pos == lastSlot)
                return 0;
            word1 = slots[++pos];
            word2 = other[pos];
        }
    }

    private static int compareNumeric(long[] slots, long[] other, int type, int pos) {
        long word1 = slots[pos];
        long word2 = other[pos];
        if (eitherSentinel(word1, word2)) {
            return Long.compare(word1, word2);
        }
        int arraySize = ValueUtils.getSize(type);
        // Character count of each field, up to its last nonzero byte.
        int fieldLen1 = findLength(slots, pos, arraySize);
        int fieldLen2 = findLength(other, pos, arraySize);
        // Index where each field's trailing run of digits begins, which is its non-digit prefix
        // length; e.g. "AB12" gives 4 and 2.
        int intLen1 = trimLength(slots, pos, fieldLen1);
        int intLen2 = trimLength(other, pos, fieldLen2);
        // Fields are ordered by prefix length before any character is compared.
        if (intLen1 != intLen2) {
            return ValueUtils.orderInts(intLen1, intLen2);
        }
        // Comparar el prefijo no numérico.
        int nic;
        // The prefixes now have equal length and are compared by sort key; words are reloaded only
        // at a word boundary, where the byte shift is 0.
        for (int k = 0; k < intLen1; k++) {
            if ((nic = byteShift(k)) == 0) {
                word1 = wordAt(slots, pos, k);
                word2 = wordAt(other, pos, k);
            }
            int char1 = packedCharCode(word1, nic);
            int char2 = packedCharCode(word2, nic);
            if (char1 != char2) {
                return ValueUtils.orderInts(char1, char2);
            }
        }
        // Tratar los ceros iniciales del sufijo numérico.
        int fracLen = Math.min(fieldLen1, fieldLen2);
        // Walks both digit suffixes in step, reusing the current words when k starts mid-word.
        // Shared leading zeros move intLen1 past them, and a zero facing a nonzero digit makes
        // that side smaller, e.g. "A05" against "A5" gives -1.
        for (int k = intLen1; k < fracLen; k++) {
            if ((nic = byteShift(k)) == 0) {
                word1 = wordAt(slots, pos, k);
                word2 = wordAt(other, pos, k);
            }
            int char1 = byteAt(word1, nic);
            int char2 = byteAt(word2, nic);
            if (char1 == '0' && char2 == '0') {
                intLen1++;
            } else if (char1 == '0') {
                return -1;
            } else if (char2 == '0') {
                return 1;
            } else {
                break;
            }
        }
        // Once the first nonzero digits are reached, the total lengths decide: e.g. "AB12" against
        // "AB9" stops at '1' and '9', and then 4 and 3 are compared.
        if (fieldLen1 != fieldLen2) {
            return ValueUtils.orderInts(fieldLen1, fieldLen2);
        }
        // With equal lengths, the remaining digits are compared as raw bytes, digit by digit.
        for (int k = intLen1; k < fieldLen1; k++) {
            if ((nic = byteShift(k)) == 0) {
                word1 = wordAt(slots, pos, k);
                word2 = wordAt(other, pos, k);
            }
            int char1 = byteAt(word1, nic);
            int char2 = byteAt(word2, nic);
            if (char1 != char2) {
                return ValueUtils.orderInts(char1, char2);
            }
        }
        return 0;
    }

    private static int compareNumericString(long[] slots, int type, int pos, String value) {
        long handle = slots[pos];
        int slotLen = findLength(slots, pos, ValueUtils.getSize(type));
        int valueLen = value.length();
        int slotIntLen = trimLength(slots, pos, slotLen);
        // The string's prefix length is found the same way as the field's, scanning back from its
        // end.
        int valueIntLen = digitSuffixStart(value);
        // Same steps as compareNumeric, with the string in place of the second field: prefix
        // length, prefix by sort key, leading zeros, total length, then digits.
        if (slotIntLen != valueIntLen) {
            return ValueUtils.orderInts(slotIntLen, valueIntLen);
        }
        // Comparar el prefijo no numérico.
        int nic;
        for (int k = 0; k < slotIntLen; k++) {
            if ((nic = byteShift(k)) == 0) {
                handle = wordAt(slots, pos, k);
            }
            int slotChar = packedCharCode(handle, nic);
            int valueChar = ValueUtils.sortKey(value.charAt(k));
            if (slotChar != valueChar) {
                return ValueUtils.orderInts(slotChar, valueChar);
            }
        }
        // Tratar los ceros iniciales del sufijo numérico.
        int fracLen = Math.min(slotLen, valueLen);
        for (int k = slotIntLen; k < fracLen; k++) {
            if ((nic = byteShift(k)) == 0) {
                handle = wordAt(slots, pos, k);
            }
            // Field bytes go through StringAppender.toChar so they can be matched against the
            // string's chars.
            char slotChar = charAt(handle, nic);
            char valueChar = value.charAt(k);
            if (slotChar == '0' && valueChar == '0') {
                slotIntLen++;
            } else if (slotChar == '0') {
                return -1;
            } else if (valueChar == '0') {
                return 1;
            } else {
                break;
            }
        }
        if (slotLen != valueLen) {
            return ValueUtils.orderInts(slotLen, valueLen);
        }
        for (int k = slotIntLen; k < slotLen; k++) {
            if ((nic = byteShift(k)) == 0) {
                handle = wordAt(slots, pos, k);
            }
            char slotChar = charAt(handle, nic);
            char valueChar = value.charAt(k);
            if (slotChar != valueChar)
                return ValueUtils.orderChars(slotChar, valueChar);
        }
        return 0;
    }

    // Lee el campo y obtiene el número de bytes útiles usados por los códigos de caracteres.
    private static int findLength(long[] slots, int pos, int arrayLen) {
        // L and H both start at pos; H then moves to the field's last word, pos + ceil(arrayLen /
        // 8) - 1, e.g. pos + 1 for arrayLen 10.
        int L, H = L = pos;
        H += arrayLen >>> 3;
        if ((arrayLen & 7) == 0) {
            H--;
        }
        // Búsqueda binaria del código de caracteres no nulo más alto.
        while (L < H) {
            if (slots[H] != 0) {
                L = H;
                break;
            }
            // By precedence this is (L + H) >>> 1.
            int M = L + H >>> 1;
            if (slots[M] == 0) {
                // A zero middle word means the last nonzero word lies before it.
                H = M - 1;
            } else if (L == M) {
                break;
            } else {
                L = M;
            }
        }
        long word = slots[L];
        // This is (L - pos) << 3: eight characters for each word before L, then one more per byte
        // up to the highest nonzero byte of word L. E.g. words "ABCDEFGH" and "IJ" give 8 + 2 =
        // 10, and an all-zero field gives 0.
        int charLen = L - pos << 3;
        while (word != 0) {
            word >>>= 8;
            charLen++;
        }
        return charLen;
    }

    // Recorre los caracteres desde el final hacia el principio.
    // Devuelve el índice a partir del cual todos los caracteres son dígitos.
    private static int trimLength(long[] slots, int pos, int charIndex) {
        int k = charIndex - 1;
        int nic;
        // Loads the word holding the last character, since k may start mid-word; clamping to 0
        // keeps an empty field from indexing before pos.
        long word = wordAt(slots, pos, Math.max(k, 0));
        while (k >= 0) {
            if ((nic = byteShift(k)) == 56) { // position of the most significant character of the word
                word = wordAt(slots, pos, k);
            }
            // The raw byte is tested as a code point, without StringAppender conversion.
            if (!Character.isDigit(byteAt(word, nic))) {
                break;
            }
            k--;
        }
        // Index just after the last non-digit: "AB12" gives 2, an all-digit field gives 0.
        return k + 1;
    }

    // Recorre el valor de derecha a izquierda.
    // Devuelve el índice a partir del cual se encuentran dígitos numéricos.
    private static int digitSuffixStart(String value) {
        int k = value.length() - 1;
        while (k >= 0) {
            if (!Character.isDigit(value.charAt(k))) {
                break;
            }
            k--;
        }
        // E.g. "AB12" gives 2, "123" gives 0, and "AB" gives 2.
        return k + 1;
    }

    protected static int hashField(long[] slots, int type, int pos) {
        long handle = slots[pos];
        // Both sentinels hash to 0.
        if (handle == Long.MIN_VALUE || handle == Long.MAX_VALUE)
            return 0;
        switch (ValueUtils.getType(type)) {
        case 1:
        case 2:
        case 3:
        case 11:
        case 12:
            // Single-word values hash to their low 32 bits.
            return (int) handle;
        case 4:
        case 5:
            // Only the second word is hashed, so a decimal's scale in the first word is left out.
            return Long.hashCode(slots[pos + 1]);
        case 6:
            return Boolean.hashCode(handle != 0);
        case 7:
            // Hashes the sort key of the stored code.
            return charCode((int) handle);
        case 8:
        case 9:
            return hashPacked(slots, type, pos);
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    // Genera un código hash para un campo empaquetado.
    private static int hashPacked(long[] slots, int type, int pos) {
        int code;
        int h = 0;
        int slotHi = pos + fieldSize(type);
        for (;;) {
            long word = slots[pos++];
            for (int nic = 0; nic < 64; nic += 8) {
                // Stops at the terminator or at the field's end, since a full-length string has no
                // terminator.
                if ((code = byteAt(word, nic)) == 0) {
                    return h;
                }
                // Hashing sort keys instead of raw bytes keeps hashes in line with comparePacked,
                // which treats characters with equal sort keys as equal.
                h = 31 * h + charCode(code);
            }
            if (pos == slotHi)
                return h;
        }
    }

    // Obtener los códigos de sort de los elementos involucrados.

    private static int packedCharCode(long word, int nic) {
        // Sort key of the raw byte taken as a char, without StringAppender.toChar.
        return ValueUtils.sortKey((char) byteAt(word, nic));
    }

    private static int charCode(int code) {
        return ValueUtils.sortKey((char) code);
    }

    private static char charAt(long word, int nic) {
        // Converts a stored byte back to a Java char.
        return StringAppender.toChar(byteAt(word, nic));
    }

    // Primitivas para recorrer un campo.

    private static long wordAt(long[] slots, int pos, int k) {
        // Word that holds character k: pos + k / 8, e.g. k = 10 is in word pos + 1.
        return slots[pos + (k >> 3)];
    }

    private static int byteShift(int k) {
        // Bit offset of character k inside its word, (k mod 8) * 8, e.g. 16 for k = 10.
        return (k & 0x7) << 3;
    }

    private static int byteAt(long word, int nic) {
        // The cast comes before the mask, and the mask drops the sign bits brought in by the
        // arithmetic shift, so the result is 0 to 255.
        return (int) (word >> nic) & 0xff;
    }

    protected static int fieldSize(int type) {
        // Number of long words the field takes; copyField and the string walks use it to find the
        // field's end.
        switch (ValueUtils.getType(type)) {
        case 1:
        case 2:
        case 3:
        case 6:
        case 7:
        case 11:
        case 12:
            return 1;
        case 4:
        case 5:
            return 2;
        case 8:
        case 9:
            return packedBytes(type);
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    // Calcula el número de palabras empleadas por una cadena.
    private static int packedBytes(int type) {
        int arrayLen = ValueUtils.getSize(type);
        // Rounds up to whole words: size 10 gives 2, 16 gives 2 and 17 gives 3.
        int arrayIndex = arrayLen >> 3;
        if ((arrayLen & 7) != 0) {
            arrayIndex++;
        }
        return arrayIndex;
    }

}
