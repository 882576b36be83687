/*
 * Pairs a table column definition with a sort direction and passes the column's position, name,
 * type code, scale and length straight through. toString gives the name, with " DESC" added for a
 * descending column.
 */
package app.accounting;

public final class IndexColumn {

  private final ColumnDef column;
  private final boolean ascending;

  public IndexColumn(ColumnDef column, boolean ascending) {
    this.column = column;
    this.ascending = ascending;
  }

  public int getPosition() {
    return column.getPosition();
  }

  public String getColumnName() {
    return column.getName();
  }

  public boolean isAscending() {
    return ascending;
  }

  public int getType() {
    return column.getTypeCode();
  }

  public int getScale() {
    return column.getScale();
  }

  public int getMaxLength() {
    return column.getLength();
  }

  @Override
  public String toString() {
    var name = column.getName();
    return ascending ? name : name + " DESC";
  }
}
