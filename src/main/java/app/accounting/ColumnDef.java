/*
 * Describes one table column: its position, name, remarks, nullability, a packed type code and a
 * default value held as a typed Java object rather than text. The type code comes from
 * SqlTypes.resolveCode(type, length) and is the only stored type data; getSqlType, getBaseType,
 * getScale and getLength each decode it on demand through SqlTypes or ValueUtils. The default is
 * parsed by parseDefault according to the current type, so both the constructor and changeType
 * must set typeCode before parsing. equals and hashCode use name, remarks, typeCode and nullable,
 * and leave position and the default out.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

import lib.util.ObjectUtil;
import lib.util.TextUtil;
import lib.util.XDate;
import lib.util.XTime;


public final class ColumnDef {


    private int position;

    private final String name;

    private String remarks;

    private int typeCode;

    private boolean nullable;

    private Object defaultValue;


    public ColumnDef(String name, int position, String remarks, int type, int length, boolean nullable,
               String defaultText) {

        this.position = position;
        // Interned so that equal names from different definitions share one String instance.
        this.name = name.intern();
        this.remarks = remarks;
        // Must run before parseDefault, which reads the SQL type and size from typeCode.
        typeCode = SqlTypes.resolveCode(type, length);

        this.nullable = nullable;

        parseDefault(defaultText);
    }


    public ColumnDef(ColumnDef other) {
        this.position = other.position;
        this.name = other.name;
        this.remarks = other.remarks;
        this.typeCode = other.typeCode;
        this.nullable = other.nullable;
        // The default object is shared by reference with the source column, not parsed again.
        this.defaultValue = other.defaultValue;
    }

    private void parseDefault(String text) {


        // Null text means no default; during changeType it also clears a default left from the
        // earlier type.
        if (text == null) {
            defaultValue = null;
            return;
        }


        try {
            // Types without a case here, such as BINARY, reach the default branch and fail with
            // AssertionError, so any non-null default text for them is rejected.
            switch (getSqlType()) {
                case Types.BIT: {
                    // Only TRUE or FALSE in any letter case is accepted; for example "true" gives
                    // Boolean.TRUE, while "1" throws.
                    if (text.equalsIgnoreCase("TRUE")) {
                        defaultValue = Boolean.TRUE;
                    } else if (text.equalsIgnoreCase("FALSE")) {
                        defaultValue = Boolean.FALSE;
                    } else {
                        throw new InvalidColumnTypeException("Valor booleano erróneo: " + text);
                    }
                    break;
                }
                case Types.SMALLINT: {
                    // Out-of-range or non-numeric text throws NumberFormatException, which the
                    // catch below converts; for example "40000" does not fit a short. The TINYINT,
                    // INTEGER and BIGINT cases behave the same way.
                    defaultValue = Short.valueOf(text);
                    break;
                }
                case Types.TINYINT: {
                    defaultValue = Byte.valueOf(text);
                    break;
                }
                case Types.INTEGER: {
                    defaultValue = Integer.valueOf(text);
                    break;
                }
                case Types.BIGINT: {
                    defaultValue = Long.valueOf(text);
                    break;
                }
                case Types.VARCHAR:
                case Types.CHAR: {
                    // getScale() decodes the declared size, which serves here as the length limit
                    // for the text; the LONGVARCHAR case below skips this check.
                    ValueUtils.checkLength(text, getScale());
                    defaultValue = text.intern();
                    break;
                }
                case Types.LONGVARCHAR: {
                    defaultValue = text.intern();
                    break;
                }
                case Types.DECIMAL:
                case Types.NUMERIC: {
                    BigDecimal bd = new BigDecimal(text);
                    int ls = getScale();
                    // A negative size, which changeType allows as -1 for DECIMAL and NUMERIC,
                    // keeps the scale of the text. Otherwise UNNECESSARY forbids rounding: at
                    // scale 2, "1.5" becomes 1.50, while "1.234" throws ArithmeticException, which
                    // the catch below does not handle.
                    if (ls >= 0) {
                        bd = bd.setScale(ls, RoundingMode.UNNECESSARY);
                    }
                    defaultValue = bd;
                    break;
                }
                case Types.DATE: {
                    defaultValue = XDate.get(text);
                    break;
                }
                case Types.TIME: {
                    defaultValue = XTime.get(text);
                    break;
                }
                default: {
                    throw new AssertionError();
                }
            }
        }
        catch (NumberFormatException e) {
            // The new exception carries the offending text as its message and the parse error's
            // stack trace.
            InvalidColumnTypeException p = new InvalidColumnTypeException(text);
            p.setStackTrace(e.getStackTrace());
            throw p;
        }
    }



    public String toString() {
        return name;
    }

    public String describe(int startTab) {
        StringBuilder sb = new StringBuilder(name);
        // Pads the name with spaces up to startTab characters so that types line up; for name "ID"
        // and startTab 6, the type starts at index 6. A name that is already that long gets no
        // padding.
        while (sb.length() < startTab) {
            sb.append(' ');
        }
        sb.append(SqlTypes.typeName(typeCode));
        if (!nullable) {
            sb.append(" NOT NULL");
        }
        if (defaultValue != null) {
            sb.append(" DEFAULT ");
            // String, date and time defaults are quoted, and booleans are spelled TRUE or FALSE.
            // The remaining values, which are the numbers parseDefault produces, go through
            // TextUtil.format.
            if (defaultValue instanceof String || defaultValue instanceof XDate || defaultValue instanceof XTime) {
                sb.append("'" + defaultValue + "'");
            } else if (defaultValue instanceof Boolean) {
                sb.append(((Boolean) defaultValue).booleanValue() ? "TRUE" : "FALSE");
            } else {
                sb.append(TextUtil.format(defaultValue));
            }
        }
        return sb.toString();
    }


    public void setPosition(int pos) {
        this.position = pos;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getSqlType() {
        return SqlTypes.toJdbcType(typeCode);
    }

    public int getBaseType() {
        return ValueUtils.getType(typeCode);
    }

    public int getScale() {
        return ValueUtils.getSize(typeCode);
    }

    public int getLength() {
        return ValueUtils.sizeOfType(typeCode);
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Object getDefault() {
        return defaultValue;
    }

    public Object getDefaultText() {
        // Built from the parsed value, so it can differ from the text that was given: "1.5" at
        // scale 2 comes back as "1.50".
        return defaultValue == null ? null : defaultValue.toString();
    }

    // Validates a value against this column; nothing is stored.
    public void setDefault(Object value) {
        // Null passes only for a nullable column; otherwise NullColumnException names the column.
        if (value == null) {
            if (nullable) {
                return;
            }
            throw new NullColumnException(name);
        }
        ValueUtils.checkType(typeCode, value);
    }

    public void changeType(int jdbcType, int size, boolean nullable, String defaultText) {

        // Read before typeCode is replaced, so the checks below compare against the column's
        // current type.
        int oldType = getSqlType();

        // CHAR and NCHAR may be swapped for each other; any other change must keep the same JDBC
        // type.
        boolean stringChange = (jdbcType == Types.CHAR || jdbcType == Types.NCHAR) && (oldType == Types.CHAR || oldType == Types.NCHAR);

        if (!stringChange && oldType != jdbcType) {
            throw new DbException("No se puede cambiar el tipo de la columna '" + name + "'");
        }

        // Negative sizes are rejected, except -1 for NUMERIC or DECIMAL: DECIMAL with -1 passes,
        // while CHAR with -1 throws.
        if (size < 0 && (size != -1 || (jdbcType != Types.NUMERIC && jdbcType != Types.DECIMAL))) {
            throw new DbException("No se puede cambiar el tamaño de la columna a un valor negativo");
        }

        // When the size differs from the current one, only character, binary and decimal types may
        // change it; an INTEGER column passes only if size equals its current getScale().
        if (getScale() != size) {
            switch (oldType) {
                case Types.NCHAR:
                case Types.CHAR:
                case Types.BINARY:
                case Types.VARCHAR:
                case Types.VARBINARY:
                case Types.LONGVARCHAR:
                case Types.LONGVARBINARY:
                case Types.DECIMAL:
                case Types.NUMERIC: {
                    break;
                }
                default: {
                    throw new DbException("Sólo se permite cambiar el tamaño de las columnas de tipo CHAR, NCHAR, BINARY, LONG CHAR y LONG BINARY, y la escala de DECIMAL");
                }
            }
        }

        // All checks above run before any field is written; the default is then parsed again
        // against the new type and size.
        typeCode = SqlTypes.resolveCode(jdbcType, size);
        this.nullable = nullable;
        parseDefault(defaultText);
    }



    /**
     * Uses exactly the fields that equals compares, which keeps the two consistent.
     */
    public int hashCode() {
        int result;

        result = 7;
        result = 89 * result + name.hashCode();
        result = 89 * result + (remarks != null ? remarks.hashCode() : 0);
        result = 89 * result + typeCode;
        result = 89 * result + (nullable ? 1 : 0);

        return result;
    }

    public boolean equals(Object obj) {
        if ((obj instanceof ColumnDef) == false) {
            return false;
        }
        ColumnDef d2 = (ColumnDef) obj;
        // The instanceof test also returns false for null, before the cast is reached.
        return (this == obj) || (name.equals(d2.name) && typeCode == d2.typeCode && nullable == d2.nullable && ObjectUtil.areEqual(remarks, d2.remarks));
    }

}
