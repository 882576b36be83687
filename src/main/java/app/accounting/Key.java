/*
 * Represents an index entry: a Record laid out by an IndexDefinition, plus the rowId of its row.
 * Keys are built from rows, column maps, other keys or a stream, and most constructors freeze them
 * at the end, after which set, copyField, setRowId and freeze fail their asserts. compareKey
 * defines the order used by IndexTreeNode's search and by range scans. hashCode caches its value
 * in the same field that records freezing.
 */
package app.accounting;

import java.io.IOException;
import java.util.HashMap;

public final class Key extends Record implements Comparable {

    private int rowId;
    // 0 while the key is still mutable, 1 once frozen, otherwise the cached hash
    private int hashState;

    /**
     * Leaves the key mutable: fields and rowId may be set until freeze or hashCode is called.
     */
    public Key(IndexDefinition index) {
        super(index);
    }

    public Key(Key other) {
        super(other);
        // Only a mutable key can be copied, and the copy is frozen at once.
        assert other.hashState == 0;
        this.rowId = other.rowId;
        this.hashState = 1;
    }

    public Key(IndexDefinition index, Row row) {
        this(index, 0, row);
    }

    public Key(IndexDefinition index, int rowId, Row row) {
        super(index, false);
        this.rowId = rowId;
        int size = index.fieldCount();
        for (int i = 0; i < size; ++i) {
            int col = index.getColumnPosition(i);
            set(i, row.getValue(col));
        }
        // Frozen only after the loop, because set asserts hashState is still 0.
        this.hashState = 1;
    }

    public Key(IndexDefinition index, Row row, IndexDefinition baseIndex) {
        super(index, false);
        int size = index.fieldCount();
        for (int i = 0; i < size; ++i) {
            // Field i takes the value at baseIndex's i-th column position rather than index's;
            // rowId stays 0.
            int col = baseIndex.getColumnPosition(i);
            set(i, row.getValue(col));
        }
        this.hashState = 1;
    }

    public Key(IndexDefinition tree, DataReader in, boolean isBespoke)
            throws IOException {
        super(tree, in);
        // rowId is stored only for leaf entries or when isUnique is false. writeTo uses the
        // same condition, so reading and writing stay in step.
        if (isBespoke || !tree.isUnique()) {
            this.rowId = in.readInt();
        }
        this.hashState = 1;
    }

    public Key(IndexDefinition tree, HashMap values) {
        super(tree, false);
        int size = tree.fieldCount();
        int valuesSize = values.size();
        // values must name exactly the leading columns. Example: index (A, B, C) accepts {A, B}
        // but rejects {A, C}, since column 1 is B.
        if (size < valuesSize) {
            throw new AssertionError("La tabla hash no define las primeras columnas del índice.");
        }
        for (int i = 0; i < valuesSize; ++i) {
            String name = tree.getColumnName(i);
            if (!values.containsKey(name)) {
                throw new AssertionError("La tabla hash no define las primeras columnas del índice.");
            }
            set(i, values.get(name));
        }
        // Unbound trailing fields get null when ascending and ValueUtils.NULL_MARKER when
        // descending, so every field has a value when seeking.
        for (int i = valuesSize; i < size; ++i) {
            set(i, tree.getColumn(i).isAscending() ? null : ValueUtils.NULL_MARKER);
        }
        this.hashState = 1;
    }

    public Key(IndexDefinition tree, Key other) {
        super(tree, other);
        int size = tree.fieldCount();
        // Only fields beyond other's size are touched, and only descending ones; ascending fields
        // keep what the Record constructor gave them.
        for (int i = Math.min(size, other.size()); i < size; ++i) {
            if (!tree.getColumn(i).isAscending()) {
                set(i, ValueUtils.NULL_MARKER);
            }
        }
        this.hashState = 1;
    }

    public void writeTo(DataWriter out, boolean isBespoke) throws IOException {
        // Only frozen keys are written.
        assert this.hashState != 0;
        super.write(out);
        if (isBespoke || !getIndex().isUnique()) {
            out.writeInt(rowId);
        }
    }

    public int size() {
        return getLayout().fieldCount();
    }

    @Override
    public void set(int index, Object value) {
        assert this.hashState == 0;
        super.set(index, value);
    }

    @Override
    public void copyField(Record src, int index) {
        assert this.hashState == 0;
        super.copyField(src, index);
    }

    public String getColumnName(int index) {
        IndexDefinition i = getIndex();
        return i.getColumnName(index);
    }

    public int getColumnIndex(int index) {
        IndexDefinition i = getIndex();
        return i.getColumnPosition(index);
    }

    public boolean hasPrefix(Key compare) {
        return hasPrefixLength(compare, compare.size());
    }

    /**
     * Tests the first size fields with sameField; a size of 0 always gives true.
     */
    public boolean hasPrefixLength(Key compare, int size) {
        for (int i = 0; i < size; ++i) {
            if (!this.sameField(compare, i)) {
                return false;
            }
        }
        return true;
    }

    public boolean matchesRow(Row row) {
        IndexDefinition index = getIndex();
        int size = index.fieldCount();
        for (int i = 0; i < size; ++i) {
            int col = index.getColumnPosition(i);
            if (!matches(i, row.getValue(col))) {
                return false;
            }
        }
        return true;
    }

    public int compareKey(Key o) {
        if (this == o) {
            return 0;
        }
        IndexDefinition index = getIndex();
        assert index == o.getIndex();
        int size = index.fieldCount();

        int comp;
        for (int i = 0; i < size; ++i) {
            if ((comp = compareField(o, i)) != 0) {
                // A descending column reverses that field's comparison.
                return index.getColumn(i).isAscending() ? comp : -comp;
            }
        }
        // When every field is equal, rowId breaks the tie unless isUnique is true. Only then
        // can two rows with equal values sit side by side in the index.
        return index.isUnique() ? 0
                : Integer.compare(this.rowId, o.rowId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Key)) {
            return false;
        }
        Key other = (Key) o;
        // Layouts must be the same object; keys of a unique index that differ only in rowId are
        // equal.
        return this.getLayout() == other.getLayout() && this.compareKey(other) == 0;
    }

    @Override
    public int hashCode() {
        // Computing the hash also freezes a mutable key, since hashState leaves 0. A hash of 0 or
        // 1 is stored as -1; for example, super.hashCode() of 1 is cached as -1 so it is not read
        // as the frozen marker.
        if (this.hashState == 0 || this.hashState == 1) {
            this.hashState = super.hashCode();
            if (this.hashState == 0 || this.hashState == 1) {
                this.hashState = -1;
            }
        }
        return this.hashState;
    }

    public void freeze() {
        assert this.hashState == 0;
        this.hashState = 1;
    }

    public boolean isFrozen() {
        return this.hashState != 0;
    }

    public void setRowId(int rowId) {
        assert this.hashState == 0;
        this.rowId = rowId;
    }

    public int getRowId() {
        return this.rowId;
    }

    public int getTreeNumber() {
        IndexDefinition tree = (IndexDefinition) getLayout();
        return tree.getTreeNumber();
    }

    public IndexDefinition getIndex() {
        return (IndexDefinition) getLayout();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        int size = getLayout().fieldCount();
        for (int i = 0; i < size; ++i) {
            out.append(", ");
            out.append(get(i));
        }
        // Joins fields with ", ": values 1 and A give "1, A", and a key with no fields gives "".
        return out.length() < 2 ? "" : out.substring(2);
    }

    @Override
    public int compareTo(Object o) {
        // A non-Key argument throws ClassCastException.
        return compareKey((Key) o);
    }
}
