/*
 * Stores a row's field values in a long array laid out by a Layout, where Long.MIN_VALUE in a
 * field's first slot marks it null. Constructors build an all-null row, a copy, a snapshot onto
 * another layout, or a row read from a stream. Get, set, compare and hash hand each field to
 * ValueCodec at the offset the layout gives. The stream form is a presence bitmap followed by the
 * fields, and reading assumes the field count and types of the writer's layout.
 */
package app.accounting;

import java.io.IOException;
import java.util.Arrays;

/**
 * Representa un registro o una fila de una tabla
 * de la base de datos.
*/
public class Record {

    private final Layout layout;
    private final long[] data;

    /**
     * Leaves every slot at zero, which the stream constructor relies on to tell present fields
     * from nulls; dummy is ignored.
     */
    protected Record(Layout layout, boolean dummy) {
        this.layout = layout;
        this.data = new long[layout.getSize()];
    }

    public Record(Layout layout) {
        this(layout, false);
        Arrays.fill(data, Long.MIN_VALUE);
    }

    public Record(Record r) {
        this(r.layout, false);
        System.arraycopy(r.data, 0, data, 0, data.length);
    }

    public Record(Layout dst, Record src) {
        this(dst, false);
        // Only the shared leading fields are type-checked; raw slots are copied up to the shorter
        // array's length, and any extra slots in dst become null.
        int min = Math.min(dst.fieldCount(), src.layout.fieldCount());

        for (int i = 0; i < min; ++i) {
            if (dst.fieldType(i) != src.layout.fieldType(i))
                throw new AssertionError("Tipos distintos");
        }

        int len = Math.min(src.data.length, data.length);
        System.arraycopy(src.data, 0, data, 0, len); //realiza una instantánea
        Arrays.fill(data, len, data.length, Long.MIN_VALUE); //pone a null los campos añadidos
    }

    public Record(Layout layout, DataReader in) throws IOException {
        this(layout, false);
        int count = layout.fieldCount();
        readNulls(in, count);
        for (int i = 0; i < count; ++i)
            readField(in, i);
    }

    /**
     * Bits are read lowest first, eight fields per byte, and a zero bit nulls that field; the loop
     * stops once count fields are seen, so ten fields use two bytes.
     */
    private void readNulls(DataReader in, int count) throws IOException {
        int len = lib.util.BitArray.byteLength(count);
        for (int i = 0, k = 0; i < len; i ++) {
            int b = in.readUnsignedByte();
            for (int j = 0; j < 8; ++j) {
                int mask = 1 << j;
                if ((b & mask) == 0) data[layout.getOffset(k)] = Long.MIN_VALUE;
                if (++k == count) return;
            }
        }
    }

    private void readField(DataReader in, int idx) throws IOException {
        int pos = layout.getOffset(idx);
        // Only fields still at zero, meaning those readNulls did not null, are decoded from the
        // stream.
        if (data[pos] == 0) ValueCodec.readField(data, layout.fieldType(idx), pos, in);
    }

    public final void write(DataWriter out) throws IOException {
        writeNulls(out);
        for (int i = 0, count = layout.fieldCount(); i < count; ++i)
            writeField(out, i);
    }

    /**
     * Mirrors readNulls: bit k is set for each present field and every full byte is written, then
     * any partial last byte, so fields 8 and 9 of ten land in bits 0 and 1 of the second byte.
     */
    private void writeNulls(DataWriter out) throws IOException {
        int b = 0, k = 0;
        for (int i = 0, count = layout.fieldCount(); i < count; ++i) {
            if (isPresent(i)) b |= 1 << k;
            if (++k == 8) {
                out.writeTag(b);
                b = k = 0;
            }
        }
        if (k != 0) out.writeTag(b);
    }

    private void writeField(DataWriter out, int idx) throws IOException {
        int type = layout.fieldType(idx);
        int pos  = layout.getOffset(idx);
        ValueCodec.writeField(data, type, pos, out);
    }

    private boolean isPresent(int idx) {
        // Only the field's first slot is tested for the null marker.
        return data[layout.getOffset(idx)] != Long.MIN_VALUE;
    }

    public final Layout getLayout() {
        return layout;
    }

    public final Object get(int idx) {
        int type = layout.fieldType(idx);
        int pos = layout.getOffset(idx);
        return ValueCodec.getValue(data, type, pos);
    }

    public void set(int idx, Object val) {
        int type = layout.fieldType(idx);
        int pos = layout.getOffset(idx);
        ValueCodec.setValue(data, type, pos, val);
    }

    public void copyField(Record f, int idx) {
        int type = layout.fieldType(idx);
        int pos  = layout.getOffset(idx);
        // Raw slots are copied, so both records need the same type and offset for idx.
        if (type != f.layout.fieldType(idx) || pos != f.layout.getOffset(idx))
            throw new AssertionError("Tipos o desplazamientos distintos");
        ValueCodec.copyField(data, f.data, type, pos);
    }

    public final boolean sameField(Record f, int idx) {
        return 0 == compareField(f, idx);
    }

    public final boolean matches(int idx, Object val) {
        int type = layout.fieldType(idx);
        int pos = layout.getOffset(idx);
        return 0 == ValueCodec.compareValue(data, type, pos, val);
    }

    public final int compareField(Record f, int idx) {
        int type = layout.fieldType(idx);
        int pos = layout.getOffset(idx);
        return ValueCodec.compareField(data, f.data, type, pos);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Record r = (Record) o;
        // Records with different Layout instances are never equal, even when their fields are
        // identical.
        if (layout != r.layout) return false;

        for (int i = 0, count = layout.fieldCount(); i < count; ++i) {
            if (compareField(r, i) != 0) return false;
        }
        return true;
    }

    @Override public int hashCode() {
        int h = 1;
        for (int i = 0, count = layout.fieldCount(); i < count; ++i) {
            int type = layout.fieldType(i);
            int pos = layout.getOffset(i);
            h = 31 * h + ValueCodec.hashField(data, type, pos);
        }
        return h;
    }

}
