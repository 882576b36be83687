package app.accounting;

import java.sql.Types;

/**
 * Tipos internos de columna (tipo y tamaño empaquetados con ValueUtils.packTypeSize) y su
 * correspondencia con los tipos JDBC y con el texto SQL.
 */
public final class SqlTypes {

    public static final int TYPE_BIT = 6;
    public static final int TYPE_INTEGER = 3;
    /**
     * Packed with size -1, which is the value toInternalCode(Types.DECIMAL) also returns, so a
     * default DECIMAL column matches this constant.
     */
    public static final int TYPE_DECIMAL = ValueUtils.packTypeSize(5, -1);
    public static final int TYPE_CHAR = 8;
    public static final int TYPE_LONGCHAR = 10;
    public static final int TYPE_DATE = 11;
    public static final int TYPE_TIME = 12;
    public static final int TYPE_BINARY = 13;
    public static final int TYPE_BLOB = 16;

    private SqlTypes() {
    }

    /** Código interno de un tipo JDBC con su tamaño (longitud, o decimales; -1 = variable). */
    public static int resolveCode(int jdbcType, int size) {
        switch (jdbcType) {
            case Types.TINYINT:
                // These base numbers are what toJdbcType and typeName read back through getType,
                // so the three switches must stay in step.
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
                return 3;
            case Types.BIGINT:
                return 4;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return ValueUtils.packTypeSize(5, size);
            case Types.BIT:
            case Types.BOOLEAN:
                return 6;
            case Types.CHAR:
                // CHAR(1) holds a single Character (type 7), as the catalog's TYPE/ONDELETE columns.
                return ValueUtils.packTypeSize(size == 1 ? 7 : 8, size);
            case Types.VARCHAR:
                return ValueUtils.packTypeSize(8, size);
            case Types.NCHAR:
                return ValueUtils.packTypeSize(9, size);
            case Types.LONGVARCHAR:
                return 10;
            case Types.DATE:
                return 11;
            case Types.TIME:
                return 12;
            case Types.BINARY:
            case Types.VARBINARY:
                return ValueUtils.packTypeSize(13, size);
            case Types.LONGVARBINARY:
                // No size is packed here. toJdbcType and typeName pick the long binary form only
                // when getSize is not positive.
                return 13;
            case Types.ARRAY:
                return 14;
            case Types.STRUCT:
                return 15;
            case Types.BLOB:
                return 16;
            default:
                throw new InvalidColumnTypeException("Tipo " + jdbcType + " no permitido.");
        }
    }

    /** Código interno de un tipo JDBC con el tamaño por omisión. */
    public static int toInternalCode(int jdbcType) {
        // With the default size 0, CHAR maps to type 8, never to the single-character type 7.
        return resolveCode(jdbcType, scaleFor(jdbcType));
    }

    /** Tamaño por omisión: decimales variables para DECIMAL, sin límite para el resto. */
    public static int scaleFor(int jdbcType) {
        return jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC ? -1 : 0;
    }

    public static int toJdbcType(int code) {
        switch (ValueUtils.getType(code)) {
            case 0:
                return Types.NULL;
            case 1:
                return Types.TINYINT;
            case 2:
                return Types.SMALLINT;
            case 3:
                return Types.INTEGER;
            case 4:
                return Types.BIGINT;
            case 5:
                return Types.DECIMAL;
            case 6:
                return Types.BIT;
            case 7:
            case 8:
                // Types 7 and 8 both report CHAR. Passing size 1 back to resolveCode is what
                // yields type 7 again.
                return Types.CHAR;
            case 9:
                return Types.NCHAR;
            case 10:
                return Types.LONGVARCHAR;
            case 11:
                return Types.DATE;
            case 12:
                return Types.TIME;
            case 13:
                return ValueUtils.getSize(code) > 0 ? Types.BINARY : Types.LONGVARBINARY;
            case 14:
                return Types.ARRAY;
            case 15:
                return Types.STRUCT;
            case 16:
                return Types.BLOB;
            default:
                throw new InvalidColumnTypeException("Tipo erróneo: " + code);
        }
    }

    /** Texto SQL del tipo, tal como lo admite CREATE TABLE. */
    public static String typeName(int code) {
        int size = ValueUtils.getSize(code);
        switch (ValueUtils.getType(code)) {
            case 1:
                return "TINYINT";
            case 2:
                return "SMALLINT";
            case 3:
                return "INTEGER";
            case 4:
                return "BIGINT";
            case 5:
                // A size of -1 means variable decimals, which prints with no scale.
                return size == -1 ? "DECIMAL" : "DECIMAL(" + size + ")";
            case 6:
                return "BIT";
            case 7:
                // The size is not read, because type 7 always holds exactly one character.
                return "CHAR(1)";
            case 8:
                return size > 0 ? "CHAR(" + size + ")" : "CHAR";
            case 9:
                return size > 0 ? "NCHAR(" + size + ")" : "NCHAR";
            case 10:
                return "LONG CHAR";
            case 11:
                return "DATE";
            case 12:
                return "TIME";
            case 13:
                return size > 0 ? "BINARY(" + size + ")" : "LONG BINARY";
            case 14:
                return "ARRAY";
            case 15:
                return "STRUCT";
            case 16:
                return "BLOB";
            default:
                throw new InvalidColumnTypeException("Tipo erróneo: " + code);
        }
    }
}
