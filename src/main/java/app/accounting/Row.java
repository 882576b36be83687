package app.accounting;

import client.jdbc.SQLRow;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Objects;

import lib.util.BitArray;

/** Almacena los datos de una fila. */
public final class Row {
    /**
     * Row number, or zero when the row has none; only the private constructors store a non-zero
     * value.
     */
    private final int rowId;
    /** Esquema de la tabla a la que pertenece el registro. */
    private final TableDefinition table;
    /** Array de celdas que contienen los datos del registro. */
    private final Object[] values;

    /** Constructor privado.
     * @param rowId número de fila o cero si no tiene. */
    private Row(int rowId, TableDefinition table) {
        this.rowId = rowId;
        this.table = table;
        // The cell array is sized from the schema, so every column index used below must be below
        // getColumnCount().
        values = new Object[table.getColumnCount()];
    }

    /** Constructor para una fila completamente vacía.
     * No almacena número de fila. */
    public Row(TableDefinition table) {
        this(0, table);
    }

    /** Constructor para copiar un registro.
     * No almacena número de fila. */
    public Row(Row source) {
        this(0, source.table);
        // Copies the cell references only, and drops the source row number. The target length
        // comes from the same table, so both arrays match.
        System.arraycopy(source.values, 0, values, 0, values.length);
    }

    /** Constructor para una fila rellena con los datos proporcionados.
     * No almacena número de fila.
     * @param row datos de la fila. Puede ser nulo. */
    public Row(TableDefinition table, SQLRow row) {
        rowId = 0;
        this.table = table;
        if (row == null) {
            values = new Object[table.getColumnCount()];
        } else {
            // The array from SQLRow is used as it is, so its length must equal the column count;
            // the assert checks this only when assertions are on.
            values = row.getArray();
            assert table.getColumnCount() == values.length;
        }
    }

    /** Constructor de lectura.
     * @param rowId número de fila. */
    private Row(int rowId, TableDefinition table, DataReader input) throws IOException {
        this(rowId, table);
        // The leading mask marks the columns that carry data. The loop below relies on each marked
        // cell being non-null after this call and on unmarked cells staying null.
        input.readBitFlags(values);
        for (int n = 0; n < values.length; ++n) {
            // Values are read in column order and only for marked columns. The writer must emit
            // them in that same order, as writeTo does.
            if (values[n] != null) values[n] = table.readColumn(n, input);
        }
    }

    /** Constructor de lectura.
     * No almacena número de fila. */
    public Row(TableDefinition table, DataReader input) throws IOException {
        this(0, table, input);
    }

    /** Constructor de lectura.
     * @param rowId número de fila. */
    public Row(int rowId, TableDefinition table, byte[] input) throws IOException {
        this(rowId, table, new ByteArrayInput(input));
    }

    /** Constructor de lectura de las columnas marcadas.
     * @param rowId número de fila. */
    public Row(int rowId, TableDefinition table, byte[] input, BitArray columns) throws IOException {
        this(rowId, table);
        DataReader data = new ByteArrayInput(input);
        // The whole encoded row is walked so that the position stays aligned. Marked columns that
        // are not in the filter still go through the table and are then left null.
        data.readBitFlags(values);
        for (int n = 0; n < values.length; ++n) {
            if (values[n] != null) {
                if (columns.isSet(n)) {
                    values[n] = table.readColumn(n, data);
                } else {
                    table.writeColumn(n, data);
                    values[n] = null;
                }
            }
        }
    }

    /** Constructor de lectura.
     * @param other registro antiguo donde buscar los valores que falten. */
    public Row(TableDefinition table, DataReader input, Row other) throws IOException {
        this(0, table, input);
        assert table == other.table;
        // A second mask follows the values: one bit per column, eight per byte, low bit first.
        // With 10 columns it takes 2 bytes, and column 9 is bit 1 of the second byte.
        int bits = 0;
        for (int col = 0; col < values.length; ++col) {
            int bit = col & 7;
            if (bit == 0) {
                bits = input.readUnsignedByte();
            }
            // A clear bit means the column did not change, so the value is taken from the old row;
            // a set bit keeps what was read (possibly null).
            if ((bits & (1 << bit)) == 0) {
                assert values[col] == null;
                values[col] = other.getValue(col);
            }
        }
    }

    /** Constructor de lectura.
     * @param postpone leer al final las columnas binarias y de texto largo. */
    public Row(TableDefinition table, DataReader input, boolean postpone) throws IOException {
        this(0, table);
        input.readBitFlags(values);
        // With postpone set, binary and long-text values are stored after all other columns. Both
        // passes must agree with the writer on this order.
        boolean pending = false;
        for (int n = 0; n < values.length; ++n) {
            if (values[n] != null) {
                int type = table.getColumnType(n);
                if (postpone && (type == SqlTypes.TYPE_BINARY || type == SqlTypes.TYPE_LONGCHAR)) {
                    pending = true;
                } else {
                    values[n] = input.readTypedValue(type);
                }
            }
        }
        // The second pass reads only the postponed types, in column order, from where the first
        // pass stopped.
        if (pending) for (int n = 0; n < values.length; ++n) {
            if (values[n] != null) {
                int type = table.getColumnType(n);
                if (type == SqlTypes.TYPE_BINARY || type == SqlTypes.TYPE_LONGCHAR) {
                    values[n] = input.readTypedValue(type);
                }
            }
        }
    }

    /** Convierte el registro en bytes. */
    public byte[] toBytes() throws IOException {
        // The buffer is sized exactly beforehand, so encodedSize must add up the same bytes that
        // writeTo emits; the assert checks the final count.
        int size = encodedSize();
        FixedByteArrayOutput output = new FixedByteArrayOutput(size);
        writeTo(output);
        assert output.getCount() == size;
        return output.getBuffer();
    }

    /** Calcula la medida del registro en bytes. */
    private int encodedSize() {
        // Starts with the byte length of the null mask, then adds the result of compareColumnValue
        // for each non-null cell.
        int size = BitArray.byteLength(values.length);
        for (int n = 0; n < values.length; ++n) {
            Object value;
            if ((value = values[n]) != null) size += table.compareColumnValue(n, value);
        }
        return size;
    }

    /** Escribe el registro. */
    public void writeTo(DataWriter output) throws IOException {
        output.writeNullMask(values);
        for (int n = 0; n < values.length; ++n) {
            Object value;
            if ((value = values[n]) != null) table.writeColumnValue(n, output, value);
        }
    }

    /** Escribe las diferencias. */
    public void writeDelta(DataWriter output, Row old) throws IOException {
        assert table == old.table;
        // First mask: columns that are non-null and whose reference differs from the old row; only
        // their values are written next.
        int bit = 0;
        int bits = 0;
        for (int n = 0; n < values.length; ++n) {
            Object value = getValue(n);
            // Compares by reference, not equals, so an equal but separate object still counts as
            // changed and is written.
            if (value != null && value != old.getValue(n)) bits |= 1 << bit;
            if (++bit == 8) {
                output.writeTag(bits);
                bits = 0;
                bit = 0;
            }
        }
        // Flushes a partial last byte. With 10 columns two tag bytes are written, the second using
        // bits 0 and 1.
        if (bit != 0) output.writeTag(bits);
        for (int n = 0; n < values.length; ++n) {
            Object value = getValue(n);
            if (value != null && value != old.getValue(n)) table.writeColumnValue(n, output, value);
        }
        // Second mask: any reference change, including a change to null. The reading constructor
        // copies the old value wherever this bit is clear.
        bit = 0;
        bits = 0;
        for (int n = 0; n < values.length; ++n) {
            if (getValue(n) != old.getValue(n)) bits |= 1 << bit;
            if (++bit == 8) {
                output.writeTag(bits);
                bits = 0;
                bit = 0;
            }
        }
        if (bit != 0) output.writeTag(bits);
    }

    /** Esquema de la tabla a la que pertenece el registro. */
    public TableDefinition getTable() {
        return table;
    }

    /** Número de fila o cero si no tiene. */
    public int getRowId() {
        return rowId;
    }

    public void setValue(int column, Object v, boolean fromClient) {
        // Values from the client are converted to the column type and may throw
        // InvalidColumnTypeException. Internal callers store the value unchanged.
        if (fromClient) setConvertedValue(column, v);  // Conversiones y validaciones del valor proporcionado.
        else values[column] = v;  // Asignación interna sin validación.
    }

    public void setConvertedValue(int column, final Object source) {
        ColumnDef col = table.getColumn(column);
        try {
            Object v;
            if (source instanceof String) {
                v = convertString(col, (String) source);
            } else if (source instanceof Integer) {
                v = convertInteger(col, (Integer) source);
            } else if (source instanceof BigDecimal) {
                v = convertDecimal(col, (BigDecimal) source);
            } else {
                v = source;
                // Any other type is stored as given after passing it to the column's setDefault.
                col.setDefault(v);
            }
            values[column] = v;
        } catch (DbException e) {
            // DbException passes through unchanged; every other failure, including
            // ArithmeticException from setScale, becomes a type error.
            throw e;
        } catch (Exception e) {
            throw typeError(col, source);
        }
    }

    /** Convierte el String al tipo de la columna. */
    private Object convertString(ColumnDef col, String v) {
        try {
            return ValueUtils.parseValue(col.getTypeCode(), v);
        } catch (Exception e) {
            throw typeErrorWithCause(col, v, e);
        }
    }

    /** Convierte el Integer al tipo de la columna. */
    private Object convertInteger(ColumnDef col, Integer v) {
        switch (col.getBaseType()) {
        // Narrowing keeps only the low bits: 300 stored as a byte becomes 44.
        case 1: return Byte.valueOf(v.byteValue());
        case 2: return Short.valueOf(v.shortValue());
        case 3: return v;
        case 4: return Long.valueOf(v.longValue());
        case 5:
            int scale = col.getScale();
            BigDecimal bd = BigDecimal.valueOf(v.intValue());
            // For precision 5 the integer is turned into a BigDecimal with the column scale
            // applied.
            return ValueUtils.applyScale(bd, scale);
        default:
            throw typeError(col, v);
        }
    }

    /** Convierte el BigDecimal al tipo de la columna.
     * Si la escala es negativa, acepta cualquier escala. */
    private BigDecimal convertDecimal(ColumnDef col, BigDecimal v) {
        if (col.getBaseType() == 5) {
            int scale = col.getScale();
            // setScale without a rounding mode throws when digits would be lost: 1.25 to scale 1
            // fails, while 1.2 to scale 2 gives 1.20.
            if (scale >= 0) v = v.setScale(scale);
            // Any scale is kept, but a negative one is set back to 0: 1E+3 is stored as 1000.
            else if (v.scale() < 0) v = v.setScale(0);
            return v;
        } else {
            throw typeError(col, v);
        }
    }

    /** Obtiene el valor de una celda. */
    public Object getValue(int column) {
        return values[column];
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue(0));
        for (int n = 1; n < values.length; ++n) sb.append(" : " + getValue(n));
        return sb.toString();
    }

    /** Crea una excepción para error de tipos. */
    private InvalidColumnTypeException typeError(ColumnDef column, Object source) {
        return typeErrorWithCause(column, source, null);
    }
    /** Crea una excepción para error de tipos. */
    private InvalidColumnTypeException typeErrorWithCause(ColumnDef column, Object source, Throwable e) {
        StringBuilder msg = new StringBuilder();
        // The DBA schema is left out of the message; any other schema is written as a prefix.
        if (!"DBA".equals(table.getSchema()))
            msg.append(table.getSchema() + ".");
        msg.append(table.getTableName());
        msg.append("." + column.getName());
        msg.append(" " + SqlTypes.typeName(column.getTypeCode()));
        if (source instanceof String || source instanceof Number)
            msg.append(" valor '" + source + "'");
        if (e != null) msg.append("  " + e);
        InvalidColumnTypeException ex = new InvalidColumnTypeException(msg.toString());
        // Takes the stack trace of the cause, so the exception points to where parsing failed.
        if (e != null) ex.setStackTrace(e.getStackTrace());
        return ex;
    }

    /** La condición nueva si hay cambios. */
    public Key diffCondition(Row old, IndexDefinition columns, IndexDefinition index) {
        // Si falta algún valor no hay condición.
        int size = index.fieldCount();
        for (int n = 0; n < size; ++n) {
            // The value returned by getColumnPosition is used as the column position of the n-th key
            // field.
            int field = columns.getColumnPosition(n);
            // A key with any missing field yields no condition, even when other fields changed.
            if (getValue(field) == null) return null;
        }
        if (old == null) return new Key(index, this, columns);
        // Cuando ya están todos, verificar si son iguales.
        assert table == old.table;
        for (int n = 0; n < size; ++n) {
            int field = columns.getColumnPosition(n);
            // Equality follows the index's compareColumn, so values that compare as equal count as
            // unchanged.
            if (0 != columns.compareColumn(n, getValue(field), old.getValue(field)))
                return new Key(index, this, columns);  // Usar el nuevo.
        }
        return null;
    }

    /** La condición nueva para una fila concreta si hay cambios. */
    public Key diffConditionOnIndex(Row old, IndexDefinition index, int rowId) {
        if (old == null) return new Key(index, rowId, this);
        assert table == old.table;
        int size = index.fieldCount();
        for (int n = 0; n < size; ++n) {
            int field = index.getColumnPosition(n);
            // Unlike diffCondition, this uses Objects.equals and does not check for nulls; null
            // against null counts as unchanged.
            if (!Objects.equals(getValue(field), old.getValue(field)))
                return new Key(index, rowId, this);  // Usar el nuevo.
        }
        return null;
    }

    /** Comprueba si otra fila tiene la misma clave primaria. */
    public boolean sameKeyAs(Row other) {
        assert table == other.table;
        // Each call takes the primary key of the table again; rows without a primary key cannot be
        // compared here.
        IndexDefinition index = table.getPrimaryKey().getColumns();
        int size = index.fieldCount();
        for (int n = 0; n < size; ++n) {
            int field = index.getColumnPosition(n);
            if (0 != index.compareColumn(n, getValue(field), other.getValue(field)))
                return false;
        }
        return true;
    }
}
