/*
 * Describes a view over one referenced table, with an optional list of allowed columns and an
 * optional row condition. Names are interned and joined into schema.name full names. A null column
 * list places no restriction on columns, while a list that is present limits checkColumnAccess to
 * its members; isVisible filters rows through the condition.
 */
package app.accounting;

import java.util.Arrays;
import java.util.HashSet;

import lib.util.TextUtil;

public final class ViewDefinition {


    private final String schema;
    private final String name;

    private final String refSchema;
    private final String refName;

    private final String fullName;
    private final String refFullName;

    private final String[] columns;

    private final HashSet columnSet;

    private final Options condition;


    public ViewDefinition(String schemaName, String viewName, String refTableSchema, String refTableName, String columns, Options condition) {
        this.schema = schemaName.intern();
        this.name = viewName.intern();

        this.refSchema = refTableSchema.intern();
        this.refName = refTableName.intern();

        this.condition = condition;

        // For schema A and view V the full name is "A.V"; toString joins both full names, as in
        // "A.V:B.T".
        this.fullName = (this.schema + "." + this.name).intern();
        this.refFullName = (this.refSchema + "." + this.refName).intern();

        if (columns == null) {
            this.columns = null;
            this.columnSet = null;
        } else {
            // The names are split by TextUtil.split and interned; the HashSet serves the
            // membership test in checkColumnAccess.
            this.columns = TextUtil.split(columns);
            for (int i = 0; i < this.columns.length; i++) {
                this.columns[i] = this.columns[i].intern();
            }
            this.columnSet = new HashSet<>(Arrays.asList(this.columns));
        }
    }


    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getRefFullName() {
        return refFullName;
    }

    public int getColumnCount() {
        return columns == null ? 0 : columns.length;
    }

    /**
     * Throws when no column list was given, or when the number is out of range; getColumnCount()
     * returns 0 in the first case.
     */
    public String getColumn(int number) {
        return columns[number];
    }

    public void checkColumnAccess(String userName, String columnName) {
        if (columnSet != null && columnSet.contains(columnName) == false) {
            throw new AccessDeniedException(userName, "SELECT", schema, name, columnName);
        }
    }

    public boolean isVisible(Row row) {
        // With no condition, every row is shown; a null or false result hides the row, and a
        // result that is not a Boolean throws ClassCastException.
        Boolean result = condition == null ? Boolean.TRUE : (Boolean) condition.evaluate(row);

        return result != null && result.booleanValue();
    }

    public Options getCondition() {
        return condition;
    }


    public String toString() {
        return fullName + ":" + refFullName;
    }

}
