/*
 * Describes an index as a fixed array of IndexColumn entries plus a unique flag, a tree number and
 * a modified flag. It implements Layout's field count and field type over those columns. Most of
 * its checks compare a leading run of columns with a name set, a name array or another index.
 * Columns are either filled one slot at a time after the sized constructor, or rebound to a new
 * list of table columns.
 */
package app.accounting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Ordered list of index columns; treeNumber holds the value set through setTreeNumber.
 */
public final class IndexDefinition extends Layout {

  private final boolean unique;
  private final IndexColumn[] columns;
  private int treeNumber;
  private boolean modified;

  /**
   * Every slot starts null and must be filled through setColumn before the column accessors are
   * used.
   */
  public IndexDefinition(int treeNumber, boolean unique, int columnCount) {
    this.treeNumber = treeNumber;
    this.unique = unique;
    columns = new IndexColumn[columnCount];
  }

  /**
   * This constructor leaves treeNumber at 0 and modified false.
   */
  public IndexDefinition(ArrayList list, boolean unique) {
    this.unique = unique;
    // toArray copies into a new array, so later changes to the list do not reach the index.
    columns = (IndexColumn[]) list.toArray(new IndexColumn[list.size()]);
  }

  /**
   * Rebinds each column to the ColumnDef found at its position in the new list, keeping its
   * direction. For example, a column at position 2 must still be element 2 of the list, with the
   * same name and type code.
   */
  public IndexDefinition(IndexDefinition source, ArrayList columns) {
    this.treeNumber = source.treeNumber;
    this.unique = source.unique;
    this.modified = source.modified;
    this.columns = new IndexColumn[source.columns.length];
    for (var i = 0; i < this.columns.length; i++) {
      var sourceColumn = source.columns[i];
      var inTableColumn = (ColumnDef) columns.get(sourceColumn.getPosition());
      assert sourceColumn.getColumnName().equals(inTableColumn.getName());
      assert sourceColumn.getType() == inTableColumn.getTypeCode();
      this.columns[i] = new IndexColumn(inTableColumn, sourceColumn.isAscending());
    }
  }

  public int getTreeNumber() {
    return treeNumber;
  }

  public void setTreeNumber(int treeNumber) {
    assert treeNumber >= 0;
    this.treeNumber = treeNumber;
  }

  public boolean isUnique() {
    return unique;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isModified() {
    return modified;
  }

  @Override
  public int fieldCount() {
    return columns.length;
  }

  public String getColumnName(int i) {
    return columns[i].getColumnName();
  }

  public boolean isAscending(int i) {
    return columns[i].isAscending();
  }

  public int getColumnPosition(int i) {
    return columns[i].getPosition();
  }

  public IndexColumn getColumn(int i) {
    return columns[i];
  }

  public void setColumn(int i, IndexColumn indexColumn) {
    assert columns[i] == null;
    columns[i] = indexColumn;
    // A slot may be set only while it is still null, and the inherited reset runs after every
    // fill.
    reset();
  }

  @Override
  public int fieldType(int i) {
    return columns[i].getType();
  }

  public int getColumnScale(int i) {
    return columns[i].getScale();
  }

  public int getColumnMaxLength(int i) {
    return columns[i].getMaxLength();
  }

  /**
   * True if the index is unique and every one of its columns is in the given set.
   */
  public boolean containsAllColumns(Set fields) {
    // A non-unique index never qualifies. A unique index on (ID) with the set {ID, NAME} gives
    // true.
    if (!unique) {
      return false;
    }
    for (var column : columns) {
      if (!fields.contains(column.getColumnName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * True if the first columns of the index, as many as the set has, are all in the set.
   */
  public boolean prefixMatches(Set of) {
    // The size of the set decides how long the prefix is. For columns (A,B,C), the set {B,A} gives
    // true, while {A,C} fails at B. An empty set always gives true.
    var length = of.size();
    if (length > columns.length) {
      return false;
    }
    for (var i = 0; i < length; i++) {
      if (!of.contains(columns[i].getColumnName())) {
        return false;
      }
    }
    return true;
  }

  public boolean matchesNames(String[] names) {
    if (names.length > columns.length) {
      return false;
    }
    for (var i = 0; i < names.length; i++) {
      var column = columns[i];
      // Names must equal the leading columns in order, and each of those columns must be
      // ascending.
      if (!column.getColumnName().equals(names[i]) || !column.isAscending()) {
        return false;
      }
    }
    return true;
  }

  public boolean matchesNamesAndOrder(String[] names, boolean[] descending) {
    assert names.length == descending.length;
    // More names than columns can never match. Fewer names are compared only with the leading
    // columns.
    if (names.length > columns.length) {
      return false;
    }
    for (var i = 0; i < names.length; i++) {
      var column = columns[i];
      if (!column.getColumnName().equals(names[i]) || column.isAscending() != descending[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Other must be a name prefix of this index; if other is unique, both must be unique with the
   * same number of columns.
   */
  public boolean isCompatibleWith(IndexDefinition other) {
    // Given this index (A,B,C), a non-unique (A,B) is compatible. A unique (A,B) is compatible
    // only if this index is also unique with exactly (A,B).
    if (columns.length < other.columns.length) {
      return false;
    }
    if (other.unique) {
      if (columns.length > other.columns.length) {
        return false;
      }
      if (!unique) {
        return false;
      }
    }
    for (var i = 0; i < other.columns.length; i++) {
      var column = columns[i];
      // No es necesario que sean los mismos indices, simplemente que apunten a los mismos valores.
      if (!other.columns[i].getColumnName().equals(column.getColumnName())) {
        return false;
      }
    }
    return true;
  }

  public boolean containsAllNames(ArrayList names) {
    if (names.size() > columns.length) {
      return false;
    }
    // Order does not matter and duplicate names collapse. [B,A] against (A,B,C) leaves nothing
    // missing, so the result is true.
    var missing = new HashSet<>(names);
    for (var column : columns) {
      missing.remove(column.getColumnName());
    }
    return missing.isEmpty();
  }

  public int compareColumn(int column, Object left, Object right) {
    // The comparison goes to ValueUtils by the column's type code. The column's direction is not
    // applied here.
    return ValueUtils.compareValues(fieldType(column), left, right);
  }
}
