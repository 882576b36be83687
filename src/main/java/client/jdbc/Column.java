package client.jdbc;

import java.math.BigDecimal;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

import static java.sql.Types.*;

/**
 * Columna de un SQLRowType: nombre, tipo SQL, clase Java que se guarda sin conversión y valor por
 * defecto.
 */
final class Column {

    final String name;
    final int    sqlType;
    final Class  javaClass;
    final Object defaultValue;

    Column(String name, int sqlType, Object defaultValue) {
        this.name = name;
        this.sqlType = sqlType;
        this.defaultValue = defaultValue;
        // Derived from sqlType alone. The default value is not checked against this class here.
        this.javaClass = javaClassOf(sqlType);
    }

    /** Null para OTHER y BLOB, que se comprueban siempre al guardar. */
    private static Class javaClassOf(int type) {
        // Every code not listed maps to null, not only OTHER and BLOB, for example FLOAT, DOUBLE,
        // TIMESTAMP and CLOB.
        switch (type) {
            case NCHAR: case CHAR: case VARCHAR: case LONGVARCHAR: return String.class;
            case BIT:      return Boolean.class;
            case TINYINT:  return Byte.class;
            case SMALLINT: return Short.class;
            case INTEGER:  return Integer.class;
            case BIGINT:   return Long.class;
            case DECIMAL: case NUMERIC: return BigDecimal.class;
            case DATE:     return XDate.class;
            case TIME:     return XTime.class;
            // All three binary codes share one class, so javaClass cannot tell them apart.
            case BINARY: case VARBINARY: case LONGVARBINARY: return SQLRowType.BYTES_CLASS;
            case STRUCT:   return XMap.class;
            case ARRAY:    return XArray.class;
            default:       return null;
        }
    }
}
