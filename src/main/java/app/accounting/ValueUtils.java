/*
 * Defines the storage rules for column values. A packed int holds a type code in its low five bits
 * and a size above them, and the type-aware methods switch on that code. Values are normalised
 * with toStorable, validated with matchesType or checkType, parsed from text with parseValue,
 * measured in bytes with sizeOfType and sizeOfValue, and ordered with compareValues. String
 * ordering and hashing both read the sortKeys table, so strings that compareCollated treats as
 * equal also get the same collatedHash.
 */
package app.accounting;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Utilidades para la gestión de valores en la base de datos, lo que incluye
 * validación, conversión, almacenamiento y comparación.
 */
public final class ValueUtils {

    /**
     * Valor especial que se ordena después de cualquier otro valor.
     */
    public static final Object NULL_MARKER = new Object();

    /**
     * Tabla para determinar los valores percibidos de cada carácter.
     * Las letras se tratan sin acentos y sin distinguir mayúsculas.
     */
    private static final int[] sortKeys = new int[256];

    static {
        // The default key is twice the code point, which leaves the odd slot after each letter
        // free for a variant such as 'Ç' or 'Ñ'.
        for (int i = 0; i < sortKeys.length; i++) {
            sortKeys[i] = 2 * i;
        }
        // Accented and plain forms of a vowel, in either case, share the lowercase letter's key,
        // so 'Á' and 'a' both get 194 and compare as equal.
        sortKeys['À'] = sortKeys['Á'] = sortKeys['A'] = sortKeys['à'] = sortKeys['á'] = sortKeys['a'] = 2 * 97;
        sortKeys['B'] = sortKeys['b'] = 2 * 98;
        sortKeys['C'] = sortKeys['c'] = 2 * 99;
        // 199 sits between 'c' (198) and 'd' (200), so 'ç' sorts right after every plain c but is
        // never equal to it.
        sortKeys['Ç'] = sortKeys['ç'] = 2 * 99 + 1;
        sortKeys['D'] = sortKeys['d'] = 2 * 100;
        sortKeys['È'] = sortKeys['É'] = sortKeys['E'] = sortKeys['è'] = sortKeys['é'] = sortKeys['e'] = 2 * 101;
        sortKeys['F'] = sortKeys['f'] = 2 * 102;
        sortKeys['G'] = sortKeys['g'] = 2 * 103;
        sortKeys['H'] = sortKeys['h'] = 2 * 104;
        sortKeys['Ì'] = sortKeys['Í'] = sortKeys['I'] = sortKeys['ì'] = sortKeys['í'] = sortKeys['i'] = 2 * 105;
        sortKeys['J'] = sortKeys['j'] = 2 * 106;
        sortKeys['K'] = sortKeys['k'] = 2 * 107;
        sortKeys['L'] = sortKeys['l'] = 2 * 108;
        sortKeys['M'] = sortKeys['m'] = 2 * 109;
        sortKeys['N'] = sortKeys['n'] = 2 * 110;
        // 221 puts 'ñ' after 'n' (220) and before 'o' (222).
        sortKeys['Ñ'] = sortKeys['ñ'] = 2 * 110 + 1;
        sortKeys['Ò'] = sortKeys['Ó'] = sortKeys['O'] = sortKeys['ò'] = sortKeys['ó'] = sortKeys['o'] = 2 * 111;
        sortKeys['P'] = sortKeys['p'] = 2 * 112;
        sortKeys['Q'] = sortKeys['q'] = 2 * 113;
        sortKeys['R'] = sortKeys['r'] = 2 * 114;
        sortKeys['S'] = sortKeys['s'] = 2 * 115;
        sortKeys['T'] = sortKeys['t'] = 2 * 116;
        // The diaeresis form 'ü' is folded into 'u' here, unlike 'ç' and 'ñ', which get their own
        // odd slot.
        sortKeys['Ü'] = sortKeys['Ù'] = sortKeys['Ú'] = sortKeys['U'] = sortKeys['ü'] = sortKeys['ù'] = sortKeys['ú'] = sortKeys['u'] = 2 * 117;
        sortKeys['V'] = sortKeys['v'] = 2 * 118;
        sortKeys['W'] = sortKeys['w'] = 2 * 119;
        sortKeys['X'] = sortKeys['x'] = 2 * 120;
        sortKeys['Y'] = sortKeys['y'] = 2 * 121;
        sortKeys['Z'] = sortKeys['z'] = 2 * 122;
        // Slot 128 gets the same key that sortKey gives the '€' character itself, whose code point
        // lies above the table and so takes the 2 * ch path.
        sortKeys[128] = 2 * '€';
    }

    /**
     * Obtiene la clave de orden de un carácter.
     */
    public static int sortKey(char ch) {
        // Characters outside the table follow the same doubling rule as the untouched entries, so
        // odd keys stay reserved for the table's variants.
        return ch < 256 ? sortKeys[ch] : 2 * ch;
    }

    /**
     * Codifica en un entero un tipo y un tamaño.
     */
    public static int packTypeSize(int type, int size) {
        // Type 8 with size 40 packs to 40 << 5 | 8 = 1288. A size of -1 packs to -27, and the
        // arithmetic shift in getSize gives -1 back.
        int val = (size << 5) | type;
        // This is checked only with assertions enabled; a type above 31, or a size so large that
        // the shift loses bits, would fail here.
        assert getType(val) == type && getSize(val) == size;
        return val;
    }

    /**
     * Recupera el tipo de un valor codificado.
     */
    public static int getType(int val) {
        // Masking reads only the low five bits, so -27 still yields type 5.
        return val & 31;
    }

    /**
     * Recupera el tamaño de un valor codificado.
     */
    public static int getSize(int val) {
        // The signed shift lets negative sizes such as -1 survive the round trip.
        return val >> 5;
    }

    /**
     * Lanza una excepción si el tipo no coincide.
     */
    public static void checkType(int type, Object value) {
        // Null and NULL_MARKER always pass, so value.getClass() below is never reached with null.
        if (! matchesType(type, value)) {
            throw new InvalidColumnTypeException(value.getClass() + " != " + type);
        }
    }

    /**
     * Indica si la clase de un valor es acorde al tipo usado para almacenarlo.
     */
    public static boolean matchesType(int type, Object value) {
        // Null and NULL_MARKER match every type code, even an unknown one, because the switch is
        // skipped.
        if (value != null && value != NULL_MARKER) {
            // Codes 8, 9 and 10 all accept String; they differ in comparison, parsing and sizing,
            // not in class.
            switch (getType(type)) {
            case 1:
                return value instanceof Byte;
            case 2:
                return value instanceof Short;
            case 3:
                return value instanceof Integer;
            case 4:
                return value instanceof Long;
            case 5:
                return value instanceof BigDecimal;
            case 6:
                return value instanceof Boolean;
            case 7:
                return value instanceof Character;
            case 8:
                return value instanceof String;
            case 9:
                return value instanceof String;
            case 10:
                return value instanceof String;
            case 11:
                return value instanceof XDate;
            case 12:
                return value instanceof XTime;
            case 13:
                return value instanceof byte[];
            case 14:
                return value instanceof List;
            case 15:
                return value instanceof Map;
            case 16:
                return value instanceof BlobStream;
            // Any code outside 1 to 16, including 0, is rejected for a non-null value.
            default:
                throw new InvalidColumnTypeException(value.getClass().toString());
            }
        }
        return true;
    }

    /**
     * Null sorts before anything and NULL_MARKER after anything; other values use the type's own
     * order. A value of the wrong class fails with ClassCastException, and codes 13 to 16 reach
     * the AssertionError.
     */
    public static int compareValues(int type, Object value1, Object value2) {
        // The identity check covers two nulls and two markers, so the next lines never see both
        // sides special.
        if (value1 == value2) return 0;
        // With null against the marker this line returns -1 first, which agrees with the reverse
        // case returning 1 on the next line.
        if (value1 == null || value2 == NULL_MARKER) return -1;
        if (value2 == null || value1 == NULL_MARKER) return 1;

        switch (getType(type)) {
        case 1:
            return ((Byte) value1).compareTo((Byte) value2);
        case 2:
            return ((Short) value1).compareTo((Short) value2);
        case 3:
            return ((Integer) value1).compareTo((Integer) value2);
        case 4:
            return ((Long) value1).compareTo((Long) value2);
        case 5:
            return ((BigDecimal) value1).compareTo((BigDecimal) value2);
        case 6:
            return ((Boolean) value1).compareTo((Boolean) value2);
        // Characters and codes 8 and 10 use the case- and accent-folding sort keys; code 9 uses
        // compareNatural instead.
        case 7:
            return compareChars(((Character) value1).charValue(),
                                ((Character) value2).charValue());
        case 8:
            return compareCollated((String) value1, (String) value2);
        case 9:
            return compareNatural((String) value1, (String) value2);
        case 10:
            return compareCollated((String) value1, (String) value2);
        case 11:
            return ((XDate) value1).compareTo((XDate) value2);
        case 12:
            return ((XTime) value1).compareTo((XTime) value2);
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    /**
     * Compares sort keys position by position, and when one string is a prefix of the other it
     * puts the shorter one first. For example, 'Ávila' and 'avila' give 0, and 'ab' precedes
     * 'abc'.
     */
    public static int compareCollated(String str1, String str2) {
        int len1 = str1.length();
        int len2 = str2.length();
        int len = Math.min(len1, len2);
        for (int i = 0; i < len; i++) {
            int diff = compareChars(str1.charAt(i), str2.charAt(i));
            if (diff != 0) {
                return diff;
            }
        }
        return compareInts(len1, len2);
    }

    /**
     * Equal characters skip the table lookup; different characters with the same key, like 'E' and
     * 'é', still give 0.
     */
    public static int compareChars(char ch1, char ch2) {
        return ch1 == ch2 ? 0 : compareInts(sortKey(ch1), sortKey(ch2));
    }

    /**
     * Splits each string into a prefix and its trailing run of digits. A shorter prefix sorts
     * first without looking at its characters, while prefixes of equal length compare with the
     * folding sort keys. The digit runs are then settled by the zero, length and raw-character
     * steps below.
     */
    public static int compareNatural(String str1, String str2) {
        int len = trailingDigitsStart(str1);
        int len2 = trailingDigitsStart(str2);
        // orderInts never returns 0, which is fine because the lengths differ here; 'ab1' precedes
        // 'abc1' since 2 < 3.
        if (len != len2) {
            return orderInts(len, len2);
        }
        int diff, i;
        for (i = 0; i < len; i++) {
            diff = compareChars(str1.charAt(i), str2.charAt(i));
            if (diff != 0) {
                return diff;
            }
        }
        int len1 = str1.length();
        len2 = str2.length();
        len = Math.min(len1, len2);
        // i starts at the prefix length. Where both strings have '0' the loop goes on; where
        // exactly one has '0', that string sorts first, so 'a007' precedes 'a10'. The first
        // position where neither is '0' ends the loop.
        for (; i < len; i++) {
            char ch = str1.charAt(i);
            char ch2 = str2.charAt(i);
            if (ch != '0' || ch2 != '0') {
                if (ch == '0') {
                    return -1;
                }
                if (ch2 == '0') {
                    return 1;
                }
                break;
            }
        }
        // The longer string sorts later, so 'a9' precedes 'a10': at index 1 neither character is
        // '0', the loop breaks, and 2 < 3.
        if (len1 != len2) {
            return orderInts(len1, len2);
        }
        // At equal length the remaining characters compare by raw value, so 'a12' precedes 'a19'.
        // If all of them match, the result is 0 even when the prefixes differed only in case or
        // accent.
        for (; i < len1; i++) {
            char ch = str1.charAt(i);
            char ch2 = str2.charAt(i);
            if (ch != ch2) {
                return orderChars(ch, ch2);
            }
        }
        return 0;
    }

    /**
     * Obtiene el índice del primer carácter de la secuencia de números final.
     */
    private static int trailingDigitsStart(String str) {
        int len = str.length() - 1;
        // Character.isDigit also accepts non-ASCII digits. 'abc123' returns 3, while an all-digit
        // or empty string returns 0.
        while (len >= 0 && Character.isDigit(str.charAt(len))) {
            len--;
        }
        return len + 1;
    }

    /**
     * The hash runs over sort keys rather than characters, so strings that compareCollated calls
     * equal, such as 'Éxito' and 'exito', hash alike; int overflow just wraps.
     */
    public static int collatedHash(String val) {
        int result = 0;
        int len = val.length();
        for (int i = 0; i < len; i++) {
            result = 31 * result + sortKey(val.charAt(i));
        }
        return result;
    }

    /*******************************************************/
    /** Conversión de valores                             **/
    /*******************************************************/

    /**
     * Indica si el valor es escalar o se almacena como objeto Java.
     */
    public static boolean isScalar(Object ret) {
        // Null counts as scalar, as does BlobStream; byte[], List and Map do not.
        return ret == null ||
            ret instanceof Byte ||
            ret instanceof Short ||
            ret instanceof Integer ||
            ret instanceof Long ||
            ret instanceof BigDecimal ||
            ret instanceof Boolean ||
            ret instanceof Character ||
            ret instanceof String ||
            ret instanceof XDate ||
            ret instanceof XTime ||
            ret instanceof BlobStream;
    }

    /**
     * Obtiene una representación del objeto que puede almacenarse en la base de
     * datos como valor "a secas".
     */
    public static Object toStorable(Object value) {
        // Containers are rebuilt recursively, so every nested element passes through the same
        // rules. Anything not handled below, including NULL_MARKER, throws.
        if (isScalar(value)) return value;
        if (value instanceof List) return convertList((List<?>) value);
        if (value instanceof Map) return convertMap((Map<?,?>) value);
        // The array is copied, so later writes to the caller's array do not change the stored
        // value.
        if (value instanceof byte[]) return copyBytes((byte[]) value);
        if (value instanceof InputStream) return new BlobStream((InputStream) value);
        throw new InvalidColumnTypeException(value.getClass().getCanonicalName());
    }

    private static XArray convertList(List<?> ret) {
        XArray res = new XArray(ret.size());
        for (Object obj : ret) {
            res.add(toStorable(obj));
        }
        return res;
    }

    private static XMap convertMap(Map<?,?> ret) {
        XMap res = new XMap(ret.size());
        for (Map.Entry<?,?> entry : ret.entrySet()) {
            // Keys are cast to String, so a map with a non-String key throws ClassCastException
            // here.
            res.put((String) entry.getKey(), toStorable(entry.getValue()));
        }
        return res;
    }

    private static byte[] copyBytes(byte[] value) {
        byte[] tmp = new byte[value.length];
        System.arraycopy(value, 0, tmp, 0, value.length);
        return tmp;
    }

    /*******************************************************/
    /** Almacenamiento de valores                         **/
    /*******************************************************/

    /**
     * Comprueba que una cadena no supere el tamaño máximo indicado.
     */
    public static void checkLength(String val, int size) {
        // Length counts UTF-16 chars, and a string exactly size long passes.
        if (val.length() > size) {
            throw new InvalidColumnTypeException("La cadena '" + val + "' supera " + size + " caracteres.");
        }
    }

    /**
     * Parsea un valor obtenido al valor esperado.
     */
    public static Object parseValue(int type, String val) {
        // Null text yields null for every type, before the type code is read.
        if (val == null) return null;
        int kind = ValueUtils.getType(type);
        switch (kind) {
        case 1:
            // Malformed or out-of-range text throws NumberFormatException, for example '300' for
            // code 1.
            return Byte.valueOf(val);
        case 2:
            return Short.valueOf(val);
        case 3:
            return Integer.valueOf(val);
        case 4:
            return Long.valueOf(val);
        case 5:
            // The size part holds the scale. '12.5' with size 2 becomes 12.50, but '12.345' with
            // size 2 throws ArithmeticException because setScale without rounding cannot drop
            // digits.
            BigDecimal decia = new BigDecimal(val);
            return ValueUtils.applyScale(decia, ValueUtils.getSize(type));
        case 6:
            // Any text other than 'true', ignoring case, parses as false rather than throwing.
            return Boolean.valueOf(val);
        case 7:
        {
            if (val.length() != 1) {
                throw new InvalidColumnTypeException(val + " no es un carácter.");
            }
            return val.charAt(0);
        }
        case 8:
        // A size of 0 or less means no length limit for codes 8 and 9, and code 10 is never
        // checked.
        case 9:
        {
            int size = ValueUtils.getSize(type);
            if (size > 0) {
                ValueUtils.checkLength(val, size);
            }
            return val;
        }
        case 10:
            return val;
        case 11:
            return new XDate(val);
        case 12:
            return new XTime(val);
        // Codes 13 to 16 cannot be parsed from text and throw here, as unknown codes do.
        default:
            throw new InvalidColumnTypeException("Tipo " + kind + " no permitido.");
        }
    }

    /**
     * Establece la cantidad de decimales a utilizar.
     */
    public static BigDecimal applyScale(BigDecimal value, int size) {
        // -1 leaves the scale as parsed; any other size goes to setScale, which throws
        // ArithmeticException if non-zero digits would be lost.
        return size == -1 ? value : value.setScale(size);
    }

    /**
     * Obtiene el tamaño del objeto según el tipo indicado.
     */
    public static int sizeOfType(int type) {
        // Gives the fixed byte width of a column type. Codes 8 and 9 use the declared size, while
        // code 10 and codes 13 to 16 give 0.
        switch (getType(type)) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 4;
        case 4:
            return 8;
        case 5:
            // Decimals with size -1 take 9 bytes, and scaled ones take 8.
            return getSize(type) == -1 ? 9 : 8;
        case 6:
            return 1;
        case 7:
            return 1;
        case 8:
            return getSize(type);
        case 9:
            return getSize(type);
        case 10:
            return 0;
        case 11:
            return 4;
        case 12:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * Obtiene el tamaño de un objeto en bytes.
     */
    public static int sizeOfValue(int type, Object value) {
        // Measures the actual value, so variable-length types depend on content; code 16 and
        // unknown codes throw AssertionError instead of returning 0.
        switch (ValueUtils.getType(type)) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 4;
        case 4:
            return 8;
        case 5:
            return ValueUtils.getSize(type) == -1 ? 9 : 8;
        case 6:
            return 1;
        case 7:
            return 1;
        case 8:
            return stringSize(type, value);
        case 9:
            return stringSize(type, value);
        case 10:
            // Code 10 has no cap, so a 5-char string takes 6 bytes.
            return 1 + ((String) value).length();
        case 11:
            return 4;
        case 12:
            return 4;
        case 13:
            return 4 + ((byte[]) value).length;
        case 14:
            return listSize(value);
        case 15:
            return mapSize(value);
        default:
            throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    private static int stringSize(int type, Object value) {
        int typeSize = getSize(type);
        // The size is one byte beyond the char count, capped by the declared size when it is
        // nonzero. With size 10, 'hello' gives 6 and a 12-char string gives 10; with size 0, the
        // 12-char string gives 13.
        int len = 1 + ((String) value).length();
        return typeSize == 0 ? len : Math.min(typeSize, len);
    }

    private static int listSize(Object value) {
        // Four bytes for the list plus valueSize of each element: [1, "ab"] gives 4 + 5 + 4 = 13.
        int size = 4;
        for (Object val : (List<?>) value) {
            size += valueSize(val);
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    private static int mapSize(Object value) {
        int size = 4;
        // Each entry adds 1 plus the key length plus valueSize of the value, so {"id": 7L} gives 4
        // + 3 + 9 = 16. Because the cast is unchecked, a non-String key fails with
        // ClassCastException when it is read.
        for (Map.Entry<String,Object> entry : ((Map<String,Object>) value).entrySet()) {
            size += 1 + entry.getKey().length();
            size += valueSize(entry.getValue());
        }
        return size;
    }

    /**
     * Sizes elements inside lists and maps at one byte more than sizeOfValue gives the same kind
     * as a column (Integer 5 against 4, string 2 + length against 1 + length). Null takes 1 byte,
     * and BlobStream or any other class throws AssertionError.
     */
    private static int valueSize(Object value) {
        if (value == null) return 1;
        if (value instanceof Byte) return 2;
        if (value instanceof Short) return 3;
        if (value instanceof Integer) return 5;
        if (value instanceof Long) return 9;
        if (value instanceof BigDecimal) return 10;
        if (value instanceof Boolean) return 2;
        if (value instanceof Character) return 2;
        if (value instanceof String) return 2 + ((String) value).length();
        if (value instanceof XDate) return 5;
        if (value instanceof XTime) return 5;
        if (value instanceof byte[]) return 5 + ((byte[]) value).length;
        if (value instanceof List) return 1 + listSize((List<?>) value);
        if (value instanceof Map) return 1 + mapSize((Map<?,?>) value);
        throw new AssertionError("Tipo erróneo: " + value.getClass());
    }

    /*******************************************************/
    /** Comparación de valores                            **/
    /*******************************************************/

    private static int compareInts(int i1, int i2) {
        // Integer.compare gives the sign relation without a subtraction that could overflow.
        return Integer.compare(i1, i2);
    }

    protected static int orderChars(char c1, char c2) {
        // This never returns 0, so callers must pass different characters, as compareNatural does
        // after its ch != ch2 check.
        return c1 < c2 ? -1 : 1;
    }

    protected static int orderInts(int i1, int i2) {
        // This never returns 0, and equal arguments come back as 1, so call it only with values
        // already known to differ.
        return i1 < i2 ? -1 : 1;
    }

    protected static int orderLongs(long l1, long l2) {
        // Same contract as orderInts, for long values.
        return l1 < l2 ? -1 : 1;
    }

}
