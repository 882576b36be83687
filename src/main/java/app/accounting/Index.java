/*
 * Names an index, records how many leading entries of an IndexDefinition it covers, and records
 * whether it is unique; an index named PRIMARY KEY must be unique. normalize trims the definition
 * down to the counted columns. compareTo orders indexes by name and also accepts a bare String, so
 * a sorted collection can be searched by name.
 */
package app.accounting;

import java.util.ArrayList;

public final class Index implements Comparable {


    private IndexDefinition columns;

    private final String name;

    private final int columnCount;

    private final boolean unique;


    public Index(IndexDefinition columns, String name, int columnCount, boolean unique) {
        if (columns == null) {
            throw new AssertionError();
        }

        this.columns = columns;

        this.name = name.intern();
        this.columnCount = columnCount;

        this.unique = unique;

        if (this.name.equals("PRIMARY KEY") && unique == false) {
            throw new AssertionError();
        }

        // The definition may hold more fields than the index counts, but never fewer.
        if (this.columnCount > columns.fieldCount()) {
            throw new AssertionError();
        }
    }

    public Index(String name, ArrayList columns, boolean unique) {
        this.columns = new IndexDefinition(columns, unique);
        this.name = name.intern();
        this.columnCount = columns.size();

        this.unique = unique;

        if (this.name.equals("PRIMARY KEY") && unique == false) {
            throw new AssertionError();
        }
    }

    /**
     * Replaces the definition with one that holds only the first columnCount columns; a
     * three-field definition with a count of 2 becomes a two-column one.
     */
    public void normalize() {
        ArrayList list = new ArrayList(columnCount);
        for (int i = 0; i < columnCount; i++) {
            list.add(columns.getColumn(i));
        }

        columns = new IndexDefinition(list, unique);
    }


    public String getName() {
        return name;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public boolean isUnique() {
        return unique;
    }

    public IndexDefinition getColumns() {
        return columns;
    }

    public void setColumns(IndexDefinition columns) {
        // A replacement must pass isCompatibleWith against the current definition.
        if (columns.isCompatibleWith(this.columns) == false) {
            throw new AssertionError();
        }
        this.columns = columns;
    }


    public int compareTo(Object other) {
        // For example, an index named B compared with the String A gives a positive result; any
        // argument other than a String or an Index throws ClassCastException.
        return name.compareTo(other instanceof String ? (String) other : ((Index) other).name);
    }

    public boolean hasColumn(String colName) {
        for (int i = 0; i < columnCount; i++) {
            if (columns.getColumnName(i).equals(colName)) {
                return true;
            }
        }
        return false;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (unique) {
            if (name.equals("PRIMARY KEY")) {
                sb.append("PRIMARY KEY ");
            } else {
                sb.append("UNIQUE ");
            }
        } else {
            sb.append("INDEX ");
        }
        sb.append('(');
        // Column 0 is read unconditionally, so the index needs at least one column; the output
        // looks like UNIQUE (A,B DESC).
        sb.append(columns.getColumnName(0));
        if (columns.isAscending(0) == false) {
            sb.append(" DESC");
        }
        for (int i = 1; i < columnCount; i++) {
            sb.append(',');
            sb.append(columns.getColumnName(i));
            if (columns.isAscending(i) == false) {
                sb.append(" DESC");
            }
        }
        sb.append(')');
        return sb.toString();
    }

}
