/*
 * Describes a foreign key by its name, the index whose leading columns form the key, the
 * referenced schema and table, and a delete action code. Names are interned, keys sort by name,
 * and toSql renders the key as an SQL clause. The index may hold more columns than columnCount.
 * Name lookups and SQL use only the first columnCount of them, and trimColumns cuts the index down
 * to that count.
 */
package app.accounting;

import java.util.ArrayList;

public final class ForeignKey implements Comparable {

  private final String name;
  private final int columnCount;
  private final String refSchema;
  private final String refTable;
  private final char onDelete;
  private final String refQualifiedName;
  private IndexDefinition columns;

  /**
   * Only 'R', 'C' and 'N' pass the assertion. The qualified name is built once here, so schema
   * "ACC" and table "LEDGER" give "ACC.LEDGER".
   */
  public ForeignKey(IndexDefinition columns, String foreignKeyName, int numFields, String schema, String table, char deleteAction) {
    assert columns.fieldCount() >= numFields;
    assert deleteAction == 'R' || deleteAction == 'C' || deleteAction == 'N';
    this.columns = columns;
    name = foreignKeyName.intern();
    columnCount = numFields;
    refSchema = schema.intern();
    refTable = table.intern();
    refQualifiedName = (refSchema + "." + refTable).intern();
    onDelete = deleteAction;
  }

  public ForeignKey(String foreignKeyName, ArrayList columnNames, String refSchema, String refTable, char deleteAction) {
    // The column list becomes a non-unique index, and its size becomes columnCount.
    this(new IndexDefinition(columnNames, false), foreignKeyName, columnNames.size(), refSchema, refTable, deleteAction);
  }

  /**
   * Recorta el indice para que coincida en el numero de campos con columnCount.
   */
  public void trimColumns() {
    // The rebuilt index is non-unique and starts with a tree number of 0, whatever the old index
    // held.
    var columnsList = new ArrayList(columnCount);
    for (var i = 0; i < columnCount; i++) {
      columnsList.add(columns.getColumn(i));
    }
    columns = new IndexDefinition(columnsList, false);
  }

  public String getName() {
    return name;
  }

  public String getRefSchema() {
    return refSchema;
  }

  public String getRefTable() {
    return refTable;
  }

  public String getRefQualifiedName() {
    return refQualifiedName;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public char getOnDelete() {
    return onDelete;
  }

  public String getColumnName(int index) {
    // Indexes at or past columnCount fail even when the index itself has more columns.
    if (index >= columnCount) {
      throw new AssertionError();
    }
    return columns.getColumnName(index);
  }

  public IndexDefinition getColumns() {
    return columns;
  }

  public void setColumns(IndexDefinition index) {
    // The new index must keep the same leading column names, under the rules of
    // IndexDefinition.isCompatibleWith.
    if (!index.isCompatibleWith(columns)) {
      throw new AssertionError();
    }
    columns = index;
  }

  @Override
  public int compareTo(Object object) {
    // Accepts either another ForeignKey or a bare String, so a sorted set of keys can be searched
    // by name. Any other type fails the cast.
    return name.compareTo(object instanceof String ? (String) object : ((ForeignKey) object).name);
  }

  /**
   * Comprueba si el campo especificado es una de las columnas de la relacion.
   */
  public boolean hasColumn(String searchName) {
    for (var i = 0; i < this.columnCount; i++) {
      if (this.columns.getColumnName(i).equals(searchName)) {
        return true;
      }
    }
    return false;
  }

  public String toSql(String table) {
    var result = new StringBuilder("FOREIGN KEY (");
    result.append(columns.getColumnName(0));
    for (var i = 1; i < columnCount; i++) {
      result.append("," + columns.getColumnName(i));
    }
    result.append(") REFERENCES ");
    // The schema prefix is left out when it equals the argument. With columns A and B,
    // toSql("ACC") for ACC.LEDGER gives "FOREIGN KEY (A,B) REFERENCES LEDGER". 'R' adds no ON
    // DELETE clause.
    if (!refSchema.equals(table)) {
      result.append(refSchema + ".");
    }
    result.append(refTable);
    switch (onDelete) {
      case 'C':
        result.append(" ON DELETE CASCADE");
        break;
      case 'N':
        result.append(" ON DELETE SET NULL");
        break;
      case 'R':
        break;
      default:
        throw new AssertionError();
    }
    return result.toString();
  }
}
