/*
 * Resolves a column name from an expression against the FROM clause and records its table, column,
 * type code, the column's position (stored in length) and the plan-node index. A name that cannot
 * be resolved raises ExpressionException.
 */
package app.accounting;

class ColumnRef {
  final String table, column;
  final int type, length, tableIndex;
  private final String fullName;

  ColumnRef(String table, TableDefinition ref, FromClause from, String name) {
    // A dotted name such as "t.c" splits at the last dot, so the table part may itself contain
    // dots.
    fullName = name; int pos = name.lastIndexOf('.');
    if (pos != -1) {
      this.table = name.substring(0, pos);
      column = name.substring(pos + 1);
      PlanNode t = from.findTable(this.table);
      if (t == null) throwMissingColumn(name);
      ColumnDef c = t.table.getColumn(column);
      tableIndex = t.index;
      type = c.getTypeCode();
      length = c.getPosition();
    } else {
      if (ref == null) ref = from.findTable(table).table;
      if (ref.hasColumn(name)) {
        this.table = table;
        column = name;
        ColumnDef f = ref.getColumn(name);
        type = f.getTypeCode();
        length = f.getPosition();
        tableIndex = 0;
      } else {
        // An unqualified name that is not a column is tried as a table reference. That table must
        // be in FROM, have no schema and have exactly one column, which the name then stands for.
        PlanNode t = from == null ? null : from.findTable(name);
        if (t == null || t.table.hasSchema() ||
            t.table.getColumnCount() != 1) throwMissingColumn(name);
        this.table = name;
        this.column = t.table.getColumn(0).getName();
        ColumnDef f = t.table.getColumn(0);
        type = f.getTypeCode();
        length = f.getPosition();
        tableIndex = t.index;
      }
    }
  }

  @Override
  public final String toString() {
    return fullName;
  }

  private void throwMissingColumn(String name) {
    throw new ExpressionException(
        "No se puede acceder a la columna '"+name+"'.");
  }
}
