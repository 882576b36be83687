/*
 * Holds the in-memory definition of one database table: its columns by position and by name, its
 * primary key, secondary indexes and foreign keys, the index trees those keys share, and the full
 * names of tables whose foreign keys point at it. Callers fill the definition through the add,
 * insert, modify and remove methods. rebuildTrees then merges compatible key trees, sorts and
 * numbers them, and flags the ones that cover the primary key. Indexes and foreign keys stay in
 * sorted lists so Collections.binarySearch can find them and their insertion points by name. The
 * definition also renders CREATE, ALTER and COMMENT statements, compares itself with another
 * definition, and reads, writes, skips and parses column values by the column's type code.
 */
package app.accounting;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import lib.util.TextUtil;

public final class TableDefinition
{

/**
 * Only m_Columns and m_ColumnNames are created by their initializers; the tree, index, foreign-key
 * and child lists stay null here, so only column-level methods can run on an instance built this
 * way.
 */
public TableDefinition() {
  m_FullName = null;
  m_TableName = null;
  m_Schema = null;
  m_Trees = null;
  m_Indexes = null;
  m_ForeignKeys = null;
  m_ChildTables = null;
}

public TableDefinition(String schema, String name, String comment) {
  super();
  // Schema and table name are interned, so equal names share one String instance.
  schema = schema.intern();
  m_Schema = schema;
  m_TableName = name.intern();
  m_Comment = comment;

  // Tables in the "TMP" schema use the bare table name as their full name; any other schema gives
  // "schema.name", for example schema S and table T give "S.T".
  if ("TMP".equals(schema)) {
    m_FullName = m_TableName;
  } else {
    name = schema + '.' + m_TableName;
    m_FullName = name.intern();
  }
  m_Trees = new ArrayList();
  m_Indexes = new ArrayList();
  m_ForeignKeys = new ArrayList();
  m_ChildTables = new TreeSet();
}

/**
 * Copy constructor. Trees are matched to the copied indexes and foreign keys through getTreeNumber,
 * so each copy points at its own new tree instead of the source table's. Two source trees with the
 * same getTreeNumber would collide in the map, and the last one copied wins.
 */
public TableDefinition(TableDefinition table) {
  m_Schema = table.m_Schema;
  m_TableName = table.m_TableName;
  m_Comment = table.m_Comment;
  m_Owner = table.m_Owner;
  m_FullName = table.m_FullName;
  m_ChildTables = new TreeSet(table.m_ChildTables);

  // Columns are copied before trees because each tree copy is built against the new m_Columns
  // list, not the source table's columns.
  for (ColumnDef c: (ArrayList<ColumnDef>) table.m_Columns) {
    c = new ColumnDef(c);
    m_Columns.add(c);
    m_ColumnNames.put(c.getName(), c);
  }
  HashMap t = new HashMap();
  m_Trees = new ArrayList();
  for (IndexDefinition tree: (ArrayList<IndexDefinition>) table.m_Trees) {
     tree = new IndexDefinition(tree, m_Columns);
     t.put(tree.getTreeNumber(), tree);
     m_Trees.add(tree);
  }
  m_Indexes = new ArrayList();
  for (Index k: (ArrayList<Index>) table.m_Indexes) {
    IndexDefinition tree = (IndexDefinition)t.get(k.getColumns().getTreeNumber());
    k = new Index(tree, k.getName(), k.getColumnCount(), k.isUnique());
    m_Indexes.add(k);
  }
  m_ForeignKeys = new ArrayList();
  for (ForeignKey k: (ArrayList<ForeignKey>) table.m_ForeignKeys) {
    IndexDefinition tree = (IndexDefinition)t.get(k.getColumns().getTreeNumber());
    k = new ForeignKey(tree, k.getName(), k.getColumnCount(),
        k.getRefSchema(), k.getRefTable(), k.getOnDelete());
    m_ForeignKeys.add(k);
  }
}

public boolean hasSchema() {
  return (m_Schema != null);
}

public boolean isTemporary() {
  return "TMP".equals(m_Schema);
}

/**
 * Places the column at its given position, padding m_Columns with null slots as needed; for
 * example, with two columns and position 4 the list grows to five entries and slots 2 and 3 stay
 * null until filled. A duplicate name fails before any padding, and a position that already holds
 * a column fails after it.
 */
public void addColumn(String name, int position, String typeName, int size,
                        int scale, boolean nulls, String comment) {
  if (m_ColumnNames.containsKey(name)) {
    throw new DbException(
        "La columna '"+name+"' ya existe en la tabla '"+getFullName()+'\'');
  }
  while (m_Columns.size() <= position) m_Columns.add(null);
  ColumnDef col = new ColumnDef(name, position, typeName, size, scale, nulls, comment);
  if (m_Columns.set(position, col) != null) {
    throw new DbException("Se ha añadido más de una columna con el mismo 'id'");
  }
  m_ColumnNames.put(col.getName(), col);
}

/**
 * A position past the end is clamped to the end. Every later column has its stored position raised
 * by one, and each must already match its list index. A null slot is then inserted, so the
 * addColumn call that follows finds the slot empty and passes its duplicate-position check.
 */
public void insertColumn(int position, String name, int size,
                           int scale, boolean nulls, String comment) {
  if (position > m_Columns.size()) position = m_Columns.size();
  for (int i = position; i < m_Columns.size(); i++) {
    ColumnDef col = (ColumnDef)m_Columns.get(i);
    if (col != null) {
      if (col.getPosition() != i) {
        throw new AssertionError();
      }
      col.setPosition(i + 1);
    }
  }
  m_Columns.add(position, null);
  addColumn(name, position, null, size, scale, nulls, comment);
}

public void addColumn(String name, int size, int scale, boolean nulls) {
  addColumn(name, m_Columns.size(), null, size, scale, nulls, null);
}

public void addColumn(
                 String name, int size, int scale, boolean nulls, String comment) {
  addColumn(name, m_Columns.size(), null, size, scale, nulls, comment);
}

/**
 * The SQL type may only stay the same or switch between CHAR and NCHAR. A CHAR/NCHAR switch, or a
 * new size below the column's current scale, is refused while the column belongs to any index or
 * foreign key, and a column in the primary key may never become nullable.
 */
public void modifyColumn(
                String name, int type, int size, boolean nulls, String comment) {
  ColumnDef col = getColumn(name);
  int oldType = col.getSqlType();
  boolean compatible = (oldType == Types.CHAR && type == Types.NCHAR) ||
                       (oldType == Types.NCHAR && type == Types.CHAR);
  if (oldType != type && !compatible) {
    throw new DbException(
        "No se puede cambiar el tipo de la columna '"+name+'\'');
  }

  if (nulls && getPrimaryKey().hasColumn(name)) {
    throw new DbException("La columna '"+name+"' no puede aceptar nulos" +
                 " porque pertenece a la clave primaria");
  }
  if (compatible) {
    checkNotInKeys("modificar el tipo de", name);
  }
  if (col.getScale() > size) {
    checkNotInKeys("reducir el tamaño de", name);
  }
  col.changeType(type, size, nulls, comment);
}

/**
 * The name is checked first, so a missing column raises NoSuchColumnException rather than a null
 * dereference. A column in any key cannot be removed; after removal, every later column's stored
 * position is renumbered to its new list index so positions match indexes again.
 */
public void removeColumn(String name) {
  if (!m_ColumnNames.containsKey(name)) {
    throw new NoSuchColumnException(getFullName(), name);
  }
  checkNotInKeys("borrar", name);
  ColumnDef col = (ColumnDef)m_ColumnNames.remove(name);
  m_Columns.remove(col.getPosition());
  int last = m_Columns.size();
  for (int i = col.getPosition(); i < last; i++) {
    ((ColumnDef)m_Columns.get(i)).setPosition(i);
  }
}

/**
 * Assumes the column exists. The primary key is one of the entries in m_Indexes, so a primary-key
 * column is refused here as well.
 */
private void checkNotInKeys(String operation, String colName) {
  assert (m_ColumnNames.containsKey(colName));
  for (Index k: (ArrayList<Index>) m_Indexes) {
    if (k.hasColumn(colName)) {
      throw new DbException("No se puede " + operation +
          " la columna '" + colName + "'" +
          " porque pertenece a un índice");
    }
  }
  for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
    if (fk.hasColumn(colName)) {
      throw new DbException("No se puede " + operation +
          " la columna '" + colName + "'" +
          " porque pertenece a una clave ajena");
    }
  }
}

/**
 * Columns are marked NOT NULL before the key is built. The key is stored under the name "PRIMARY
 * KEY" at its sorted place in m_Indexes; an existing entry with that name is replaced in place,
 * which keeps the list sorted and the m_PrimaryKey cache current.
 */
public void setPrimaryKey(ArrayList columns) {
  markNotNull(columns);
  ArrayList ikc = buildKeyColumns(columns);
  m_PrimaryKey = new Index("PRIMARY KEY", ikc, true);
  int pos = Collections.binarySearch(m_Indexes, m_PrimaryKey);
  if (pos < 0) {
    m_Indexes.add(-1-pos, m_PrimaryKey);
  } else {
    m_Indexes.set(pos, m_PrimaryKey);
  }

}

/**
 * Each entry is either a column name or a list whose first element is the name, the same shapes
 * buildKeyColumns accepts.
 */
private void markNotNull(ArrayList columns) {
  for (Object o: columns) {
    String name = (o instanceof String) ? (String)o : ((ArrayList)o).get(0).toString();
    getColumn(name).setNullable(false);
  }
}

/**
 * Stores the tree in the m_Trees slot given by its tree number, padding with nulls; a second tree
 * with the same number fails the assertion.
 */
public void addTree(IndexDefinition tree) {
  int size = tree.getTreeNumber();
  while (m_Trees.size() <= size) m_Trees.add(null);
  if (m_Trees.get(size) != null) {
    throw new AssertionError("El árbol "+size+" ya existe.");
  }
  m_Trees.set(size, tree);
}

public int treeCount() {
  return m_Trees.size();
}

public IndexDefinition getTree(int id) {
  return (IndexDefinition)m_Trees.get(id);
}

/**
 * When no primary key is cached, looks one up by the name "PRIMARY KEY" in the sorted index list
 * and caches it, so a key loaded through addIndex is also found.
 */
public boolean hasPrimaryKey() {
  if (m_PrimaryKey == null) {
    int pos = Collections.binarySearch(m_Indexes, "PRIMARY KEY");
    if (pos < 0) {
      return false;
    }
    m_PrimaryKey = (Index)m_Indexes.get(pos);
  }
  return true;
}

public Index getPrimaryKey() {
  if (!hasPrimaryKey()) {
    throw new DbException(
        "La tabla '"+getFullName()+"' no tiene clave primaria.");
  }
  return m_PrimaryKey;
}

/**
 * A found name gives a non-negative search result, so pos turns negative and the duplicate is
 * refused. A missing name gives -(insertion point) - 1, so pos becomes the insertion point; for
 * example, a result of -3 gives pos 2.
 */
public void addIndex(IndexDefinition tree, String name, int size,
                                          boolean unique) {
  int pos = -1 - Collections.binarySearch(m_Indexes, name);
  if (pos < 0) {
    throw new DbException("El indice '"+name+"' ya existe.");
  }
  m_Indexes.add(pos, new Index(tree, name, size, unique));
}

/**
 * A non-unique index whose columns include every primary-key column is stored as unique. For
 * example, with primary key (A, B), the columns (B, A, C) are promoted, while (A) alone stays
 * non-unique because it has fewer columns than the key.
 */
public void addIndex(ArrayList columns, boolean unique) {
  if (!unique && hasPrimaryKey()) {
    IndexDefinition pk = getPrimaryKey().getColumns();
    int size = columns.size();
    int pkSize = pk.fieldCount();
    if (size >= pkSize) {
      HashSet colNames = new HashSet(size);
      for (int i = 0; i < size; ++i) {
        IndexColumn col = (IndexColumn)columns.get(i);
        colNames.add(col.getColumnName());
      }
      unique = true;
      for (int i = 0; i < pkSize; ++i) {
        if (!colNames.contains(pk.getColumnName(i))) {
          unique = false;
          break;
        }
      }
    }
  }
  // The index name is derived from its columns, so two indexes over the same columns in the same
  // order cannot both be added.
  String name = indexKeyName(columns);
  int pos = -1 - Collections.binarySearch(m_Indexes, name);
  if (pos < 0) {
    throw new DbException("El índice '"+name+"' ya existe.");
  }
  m_Indexes.add(pos, new Index(name, columns, unique));
}

/**
 * Joins the toString of each element with commas. The list must not be empty, because the first
 * element is read without a check.
 */
private String indexKeyName(ArrayList columns) {
  StringBuilder sb = new StringBuilder();
  Iterator it = columns.iterator();
  sb.append(it.next());
  while (it.hasNext()) {
    sb.append(',');
    sb.append(it.next());
  }
  return sb.toString();
}

/**
 * Transforma la lista de columnas en una lista de columnas con orden.
 * Cada elemento es un nombre de columna (String) o una lista con el nombre
 * y, opcionalmente, el token de orden.
 * @param columns la lista de columnas.
 * @return una lista de columnas con orden.
 */
private ArrayList buildKeyColumns(ArrayList columns) {
  ArrayList ikc = new ArrayList(columns.size());
  for (Object name: columns) {
    if (name instanceof String) {
      ikc.add(parseKeyColumn((String)name));
    } else {
      // A list entry holds the column name and, optionally, one order token; any further element
      // fails the assertion.
      Iterator it = ((ArrayList)name).iterator();
      name = it.next().toString();
      boolean ascending = true;
      if (it.hasNext()) {
        int code = ((SqlToken)it.next()).getCode();
        // Token code 30 makes the column descending; under assertions, any other code must be 8,
        // which leaves the column ascending.
        if (code == 30) {
          ascending = false;
        } else {
          assert (code == 8);
        }
      }
      if (it.hasNext()) {
        throw new AssertionError();
      }
      ikc.add(createKeyColumn((String)name, ascending));
    }
  }
  return ikc;
}

public void addUniqueIndex(ArrayList columns) {
  addIndex(buildKeyColumns(columns), true);
}

public void addPlainIndex(ArrayList columns) {
  addIndex(buildKeyColumns(columns), false);
}

/**
 * Rebuilds the name the same way addIndex derives it, so the same column list finds the same
 * entry; a missing index raises DbException.
 */
public void removeIndex(ArrayList columns) {
  String name = indexKeyName(buildKeyColumns(columns));
  int pos = getIndexPosition(name);
  m_Indexes.remove(pos);
}

/**
 * The columns are not passed through buildKeyColumns here, matching addForeignKey(ArrayList, ...),
 * which names its key from the raw column list.
 */
public void removeForeignKey(ArrayList columns, String schema, String table) {
  String name = foreignKeyName(columns, schema, table);
  int pos = getForeignKeyPosition(name);
  m_ForeignKeys.remove(pos);
}

public void addForeignKey(IndexDefinition tree, String name, int cc,
                                  String refSchema, String refTable, char od) {
  // Uses the same negated binarySearch trick as addIndex: a found name makes pos negative, and a
  // missing name yields its sorted insertion point.
  int pos = -1 - Collections.binarySearch(m_ForeignKeys, name);
  if (pos < 0) {
    throw new DbException("La clave ajena '"+name+"' ya existe.");
  }
  m_ForeignKeys.add(pos,
            new ForeignKey(tree, name, cc, refSchema, refTable, od));
}

/**
 * The name has the form "cols > schema.table", for example "C1,C2 > S.T", so the same columns may
 * reference different tables under different names.
 */
private String foreignKeyName(ArrayList cols, String schema, String refTable) {
  StringBuilder sb = new StringBuilder();
  sb.append(indexKeyName(cols));
  sb.append(" > ");
  sb.append(schema);
  sb.append('.');
  sb.append(refTable);
  return sb.toString();
}

public void addForeignKey(ArrayList cols, String schema, String refTable,
                                          char onDelete) {
  String name = foreignKeyName(cols, schema, refTable);
  int pos = -1 - Collections.binarySearch(m_ForeignKeys, name);
  if (pos < 0) {
    throw new DbException("La clave ajena '"+name+"' ya existe.");
  }
  m_ForeignKeys.add(pos,
            new ForeignKey(name, cols, schema, refTable, onDelete));
}

public String getSchema() {
  return m_Schema;
}

public String getTableName() {
  return m_TableName;
}

public String getFullName() {
  return m_FullName;
}

public void setComment(String comment) {
  m_Comment = comment;
}

public String getComment() {
  return m_Comment;
}

public int getColumnCount() {
  return m_Columns.size();
}

public boolean hasColumn(String name) {
  return m_ColumnNames.containsKey(name);
}

public int getColumnPosition(String name) {
  ColumnDef c = (ColumnDef)m_ColumnNames.get(name);
  if (c == null) {
    throw new NoSuchColumnException(getFullName(), name);
  }
  return c.getPosition();
}

public ColumnDef getColumn(int columnIndex) {
  return (ColumnDef)m_Columns.get(columnIndex);
}

public ColumnDef getColumn(String name) {
  ColumnDef c = (ColumnDef)m_ColumnNames.get(name);
  if (c == null) {
    throw new NoSuchColumnException(getFullName(), name);
  }
  return c;
}

public int getColumnType(int position) {
  return ((ColumnDef)m_Columns.get(position)).getTypeCode();
}

public int getColumnBaseType(int position) {
  return ((ColumnDef)m_Columns.get(position)).getBaseType();
}

public int getIndexCount() {
  return m_Indexes.size();
}

public Index getIndex(int id) {
  return (Index)m_Indexes.get(id);
}

/**
 * Returns the sorted position of the named index, or raises DbException when it is absent.
 */
public int getIndexPosition(String name) {
  int pos = Collections.binarySearch(m_Indexes, name);
  if (pos < 0) {
    throw new DbException(
        "El índice '"+name+"' no existe en la tabla '"+getFullName()+"'.");
  }
  return pos;
}

public int getForeignKeyCount() {
  return m_ForeignKeys.size();
}

public ForeignKey getForeignKey(int id) {
  return (ForeignKey)m_ForeignKeys.get(id);
}

public int getForeignKeyPosition(String name) {
  int pos = Collections.binarySearch(m_ForeignKeys, name);
  if (pos < 0) {
    throw new DbException(
        "La clave ajena '"+name+"' no existe en la tabla '"+getFullName()+"'.");
  }
  return pos;
}

/**
 * Among trees containing all the given columns, returns the number of the one with the most
 * fields; on a tie the earlier tree is kept because the comparison is strict. For example, trees
 * of 2 and 3 fields that both qualify yield the 3-field tree. Returns -1 when none qualifies.
 */
public int findBestTree(Set columns) {
  int treeId = -1;
  IndexDefinition tree = null;
  for (int i = 0; i < m_Trees.size(); ++i) {
    IndexDefinition t = (IndexDefinition)m_Trees.get(i);
    if (t.containsAllColumns(columns)) {
      if (tree == null || tree.fieldCount() < t.fieldCount()) {
        treeId = i;
        tree = t;
      }
    }
  }
  return treeId;
}

/**
 * Returns the first tree whose prefix matches the column set, or -1 when none matches.
 */
public int findFirstTree(Set columns) {
  int size = m_Trees.size();
  for (int i = 0; i < size; ++i) {
    if (((IndexDefinition) m_Trees.get(i)).prefixMatches(columns)) {
      return i;
    }
  }
  return -1;
}

public int findTree(String[] names) {
  int size = m_Trees.size();
  for (int i = 0; i < size; ++i) {
    if (((IndexDefinition) m_Trees.get(i)).matchesNames(names)) {
      return i;
    }
  }
  return -1;
}

public int findTree(String[] names, boolean[] directions) {
  int size = m_Trees.size();
  for (int i = 0; i < size; ++i) {
    if (((IndexDefinition) m_Trees.get(i)).matchesNamesAndOrder(names,directions)) {
      return i;
    }
  }
  return -1;
}

/**
 * Looks for a tree with the split column names, all in ascending order.
 */
public int findTreeForColumns(String columnNames) {
  String[] names = TextUtil.split(columnNames);
  boolean[] directions = new boolean[names.length];
  Arrays.fill(directions, true);
  return findTree(names, directions);
}

public IndexColumn createKeyColumn(String name, boolean ascending) {
  ColumnDef col = getColumn(name);
  return new IndexColumn(col, ascending);
}

/**
 * An entry of the form "NAME DESC" yields column NAME in descending order, and "NAME ASC" or a
 * bare "NAME" yields ascending; any other suffix fails the assertion.
 */
public IndexColumn parseKeyColumn(String s) {
  boolean ascending = true;
  int pos = s.indexOf(' ');
  if (pos != -1) {
    String tmp = s.substring(pos + 1).trim();
    s = s.substring(0, pos);
    if (tmp.equals("ASC")) {
      // ascendente por defecto
    } else if (tmp.equals("DESC")) {
      ascending = false;
    } else {
      throw new AssertionError();
    }
  }
  return createKeyColumn(s, ascending);
}

/**
 * Needs a primary key: getPrimaryKey throws before anything is cleared. Trees are rebuilt only
 * from the current indexes and foreign keys, so any tree added through addTree is discarded.
 */
public void rebuildTrees() {
  getPrimaryKey();
  m_Trees.clear();
  for (Index k: (ArrayList<Index>) m_Indexes) {
    k.normalize();
  }
  for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
    fk.trimColumns();
  }

  // Each index either shares an existing tree that is compatible with its own, or its tree takes
  // the place of the first existing tree it is compatible with.
  for (Index k: (ArrayList<Index>) m_Indexes) {
    IndexDefinition tree = k.getColumns();
    int i = 0;
    for (; i < m_Trees.size(); ++i) {
      IndexDefinition t = (IndexDefinition)m_Trees.get(i);
      if (t.isCompatibleWith(tree)) {
        k.setColumns(t);
        break;
      }
      if (tree.isCompatibleWith(t)) {
        // Walks downward so that removing slot j does not shift any slot still to be visited. Slot
        // i and every later tree the new tree is compatible with are replaced, and each index
        // pointing at a replaced tree is redirected; duplicates after slot i are then removed.
        for (int j = m_Trees.size()-1; j >= i; --j) {
          t = (IndexDefinition)m_Trees.get(j);
          if (i == j || tree.isCompatibleWith(t)) {
            m_Trees.set(j, tree);
            for (Index l: (ArrayList<Index>) m_Indexes) {
              if (l.getColumns() == t) {
                l.setColumns(tree);
              }
            }
            if (j > i) {
              m_Trees.remove(j);
            }
          }
        }
        break;
      }
    }
    // No existing tree matched, so this index's tree becomes a new entry.
    if (i == m_Trees.size()) {
      m_Trees.add(tree);
    }
  }

  // Foreign-key trees are merged the same way. Here both indexes and foreign keys that pointed at
  // a replaced tree are redirected, because by this point either may share trees.
  for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
    IndexDefinition tree = fk.getColumns();
    int i = 0;
    for (; i < m_Trees.size(); ++i) {
      IndexDefinition t = (IndexDefinition)m_Trees.get(i);
      if (t.isCompatibleWith(tree)) {
        fk.setColumns(t);
        break;
      }
      if (tree.isCompatibleWith(t)) {
        for (int j = m_Trees.size()-1; j >= i; --j) {
          t = (IndexDefinition)m_Trees.get(j);
          if (i == j || tree.isCompatibleWith(t)) {
            m_Trees.set(j, tree);
            for (Index l: (ArrayList<Index>) m_Indexes) {
              if (l.getColumns() == t) {
                l.setColumns(tree);
              }
            }
            for (ForeignKey l: (ArrayList<ForeignKey>) m_ForeignKeys) {
              if (l.getColumns() == t) {
                l.setColumns(tree);
              }
            }
            if (j > i) {
              m_Trees.remove(j);
            }
          }
        }
        break;
      }
    }
    if (i == m_Trees.size()) {
      m_Trees.add(tree);
    }
  }

  // Orders trees by field count, then by the isUnique flag, then field by field by getColumnName
  // and isAscending. A tie on every key means two equal trees survived the merge above, so the
  // comparator fails rather than ordering them arbitrarily.
  Comparator trees = new Comparator() {
    public int compare(Object a, Object b) {
      IndexDefinition atree = (IndexDefinition)a;
      IndexDefinition btree = (IndexDefinition)b;
      int r;
      if (0 != (r = atree.fieldCount() - btree.fieldCount())) {
        return r;
      }
      if (0 != (r = ((atree.isUnique()) ? 0 : 1)
                  - ((atree.isUnique()) ? 0 : 1))) {
        return r;
      }
      for (int i = 0; i < atree.fieldCount(); ++i) {
        if (0 != (r = atree.getColumnName(i).compareTo(btree.getColumnName(i)))) {
          return r;
        }
        if (0 != (r = ((atree.isAscending(i)) ? 0 : 1)
                    - ((btree.isAscending(i)) ? 0 : 1))) {
          return r;
        }
      }
      throw new AssertionError("¡Árbol repetido!");
    }
  };
  Collections.sort(m_Trees, trees);

  // Tree numbers follow sorted order, so the same set of trees always gets the same numbers;
  // hasSameTrees relies on this when it compares trees by number.
  for (int i = 0; i < m_Trees.size(); ++i) {
    IndexDefinition t = (IndexDefinition)m_Trees.get(i);
    t.setTreeNumber(i);
  }

  // A unique index that was merged into a wider tree would no longer guarantee uniqueness over its
  // own columns, so the rebuild fails with DbException.
  for (Index k: (ArrayList<Index>) m_Indexes) {
    IndexDefinition tree = k.getColumns();
    if (k.isUnique() && k.getColumnCount() != tree.fieldCount()) {
      throw new DbException("Se ha perdido la unicidad");
    }
  }

  markUniqueTrees();
}

/**
 * Sets the modified flag on every non-primary tree that has at least as many fields as the primary
 * key and contains every primary-key column name. For example, with key (A, B), a tree (B, C, A)
 * is flagged and a tree (A, C) is cleared. Smaller trees and the primary tree are left unchanged.
 */
public void markUniqueTrees() {
  IndexDefinition primary = getPrimaryKey().getColumns();
  int primarySize = primary.fieldCount();

  for (Object o: m_Trees) {
    IndexDefinition tree = (IndexDefinition)o;
    int fieldCount = tree.fieldCount();
    if (primary != tree && primarySize <= fieldCount) {
      tree.setModified(true);
      HashSet columns = new HashSet(fieldCount);
      for (int i = 0; i < fieldCount; ++i) {
        columns.add(tree.getColumnName(i));
      }
      for (int i = 0; i < primarySize; ++i) {
        if (!columns.contains(primary.getColumnName(i))) {
          tree.setModified(false);
          break;
        }
      }
    }
  }
}

/**
 * True when the given table has a foreign key whose referenced schema and table equal this
 * table's.
 */
private boolean referencesTable(TableDefinition table) {
  for (ForeignKey fk: (ArrayList<ForeignKey>) table.m_ForeignKeys) {
    if (m_Schema.equals(fk.getRefSchema()) &&
        m_TableName.equals(fk.getRefTable())) {
      return true;
    }
  }
  return false;
}

/**
 * Replaces the child set with the full name of every table in the collection that has a foreign
 * key pointing at this table.
 */
public void updateChildTables(Collection tables) {
  m_ChildTables.clear();
  for (Object o: tables) {
    TableDefinition table = (TableDefinition)o;
    if (referencesTable(table)) {
      m_ChildTables.add(table.getFullName());
    }
  }
}

/**
 * Adds this table's full name to the child set of each table it references, except tables in the
 * "SYS" schema; each referenced name must resolve in the catalog.
 */
public void registerForeignKeys(Schema catalog) {
  for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
    if (!fk.getRefSchema().equals("SYS")) {
    catalog.get(fk.getRefQualifiedName()).m_ChildTables.add(getFullName());
    }
  }
}

public TreeSet getChildTables() {
  return m_ChildTables;
}

public HashSet getReferencedTables() {
  HashSet set = new HashSet();
  for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
    set.add(fk.getRefQualifiedName());
  }
  return set;
}

/**
 * Genera la sentencia CREATE de la tabla.
 * @returns la sentencia.
 */
private String buildCreateSql(String schema, boolean addComment) {
  // Foreign-key and UNIQUE lines go into sb, while plain INDEX lines collect in ib and are
  // appended afterwards, so plain indexes always come last.
  StringBuilder sb = new StringBuilder();
  StringBuilder ib = new StringBuilder();

  if (addComment && m_Comment != null) {
    sb.append("// ");
    sb.append(m_Comment);
    sb.append('\n');
  }
  sb.append("CREATE TABLE ");
  sb.append(m_TableName);
  sb.append(" (");

  // Column names are padded to the longest name plus one, so column types line up.
  int max = 0;
  for (ColumnDef column: (ArrayList<ColumnDef>) m_Columns) {
    String name = column.getName();
    if (max < name.length() + 1)
      max = name.length() + 1;
  }
  ArrayList list = new ArrayList();
  int colSize = 0;
  for (ColumnDef column: (ArrayList<ColumnDef>) m_Columns) {
    String s = (addComment ? "  " : "") + column.describe(max) + ',';
    // colSize is the longest rendered line plus one; remark comments are padded to it, so for a
    // 15-character line and a colSize of 20, five spaces precede "// ".
    if (colSize < s.length() + 1) colSize = s.length() + 1;
    list.add(s);
  }
  for (int i = 0; i < list.size(); ++i) {
    String s = (String)list.get(i);
    sb.append('\n');
    sb.append(s);
    if (addComment) {
      String remarks = ((ColumnDef)m_Columns.get(i)).getRemarks();
      if (remarks != null) {
        int len = s.length();
        while (len++ < colSize)
          sb.append(' ');
        sb.append("// ");
        sb.append(remarks);
      }
    }
  }
  // In plain mode, only the columns and the primary key are written; the commas already ending
  // each column line separate them from the key.
  sb.append(addComment ? "\n  " : "\n");
  if (m_PrimaryKey == null) {
    sb.append("// ¡¡ NO TIENE CLAVE !!");
  } else {
    sb.append(m_PrimaryKey.describe());
  }
  if (addComment) {
    for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
      sb.append(",\n  " + fk.toSql(schema));
    }
    for (Index k: (ArrayList<Index>) m_Indexes) {
      String s = k.describe();
      if (s.startsWith("INDEX")) {
        ib.append(",\n        " + s);
      } else if (s.startsWith("UNIQUE")) {
        sb.append(",\n       " + s);
      } else if (s.startsWith("PRIMARY")) {
        // ya está.
      } else {
        throw new AssertionError();
      }
    }
    sb.append(ib);
  }
  sb.append(')');
  if (addComment && !m_ChildTables.isEmpty()) {
    sb.append("\n\n// Tablas Hijas:");
    for (String s: (TreeSet<String>) m_ChildTables) {
      String d = "DBA.";
      // A "DBA." prefix is stripped from child names in the listing.
      if (s.startsWith(d)) {
        s = s.substring(d.length());
      }
      sb.append("\n//   " + s);
    }
  }
  return sb.toString();
}

/**
 * Genera la sentencia CREATE de la tabla.
 * @returns la sentencia.
 */
public String getCreateSql(String schema) {
  return buildCreateSql(schema, true);
}

/**
 * Genera la sentencia CREATE de la tabla.
 * @returns la sentencia.
 */
public String getCreateSqlPlain(String schema) {
  return buildCreateSql(schema, false);
}

/**
 * Genera la sentencia ALTER que añade las claves ajenas y los índices
 * de la tabla.
 * @returns la sentencia, o null si no hay nada que añadir.
 */
public String getAlterSql(String schema) {
  // The table is schema-qualified only when its schema differs from the target schema.
  StringBuilder sb = new StringBuilder();
  StringBuilder ib = new StringBuilder();
  sb.append("ALTER TABLE ");
  if (!m_Schema.equals(schema)) {
    sb.append(m_Schema);
    sb.append('.');
  }
  sb.append(m_TableName);
  sb.append(" (\n");
  // base marks the length before any clause, which tells whether anything was added.
  int base = sb.length();
  String term = ",\n";
  for (ForeignKey fk: (ArrayList<ForeignKey>) m_ForeignKeys) {
    sb.append("ADD " + fk.toSql(schema) + term);
  }
  for (Index k: (ArrayList<Index>) m_Indexes) {
    String s = k.describe();
    if (s.startsWith("INDEX")) {
      ib.append("ADD " + s + term);
    } else if (s.startsWith("UNIQUE")) {
      sb.append("ADD " + s + term);
    } else if (!s.startsWith("PRIMARY")) {
      throw new AssertionError();
    }
  }
  sb.append(ib);

  if (sb.length() == base) {
    return null;
  }
  // Every clause ends with ",\n", so the last separator is cut before the closing parenthesis; for
  // example, a single foreign key ends as "ADD ...)".
  sb.setLength(sb.length() - term.length());
  sb.append(')');

  return sb.toString();
}

/**
 * Returns one COMMENT ON statement for the table comment, if any, followed by one for each column
 * with remarks, in column order. Names are qualified with the schema only when it differs from the
 * given one.
 */
public ArrayList getCommentSql(String schema) {
  ArrayList list = new ArrayList();
  StringBuilder sb = new StringBuilder();
  String name = m_TableName;
  if (!m_Schema.equals(schema)) {
    name = getFullName();
  }
  if (m_Comment != null) {
    sb.append("COMMENT ON ");
    sb.append(name);
    sb.append(" IS '");
    sb.append(m_Comment);
    sb.append('\'');
    list.add(sb.toString());
  }
  for (ColumnDef col: (ArrayList<ColumnDef>) m_Columns) {
    if (col.getRemarks() != null) {
      sb.setLength(0);
      sb.append("COMMENT ON ");
      sb.append(name);
      sb.append('.');
      sb.append(col.getName());
      sb.append(" IS '");
      sb.append(col.getRemarks());
      sb.append('\'');
      list.add(sb.toString());
    }
  }
  return list;
}

/**
 * Compares column names and type codes position by position; other column attributes are ignored.
 */
public boolean hasSameColumns(TableDefinition another) {
  if (this == another) {
    return true;
  }

  int columnCount = m_Columns.size();
  if (columnCount != another.m_Columns.size()) {
    return false;
  }

  for (int i = 0; i < columnCount; ++i) {
    ColumnDef col1 = (ColumnDef)m_Columns.get(i);
    ColumnDef col2 = (ColumnDef)another.m_Columns.get(i);
    if ( ! (   col1.getName().equals(col2.getName())
            && col1.getTypeCode() == col2.getTypeCode()) ) {
      return false;
    }
  }
  return true;
}

/**
 * Compares trees by number, field by field, on unique flag, order, column name and field type, so
 * both tables need trees numbered in the same way, for example by rebuildTrees.
 */
public boolean hasSameTrees(TableDefinition another) {
  if (this == another) {
    return true;
  }

  int count = this.treeCount();
  if (count != another.treeCount()) {
    return false;
  }

  for (int i = 0; i < count; ++i) {
    IndexDefinition tree1 = this.getTree(i);
    IndexDefinition tree2 = another.getTree(i);
    int fieldCount = tree1.fieldCount();
    if (   fieldCount != tree2.fieldCount()
        || tree1.isUnique() != tree2.isUnique() ) {
      return false;
    }
    for (int j = 0; j < fieldCount; ++j) {
      if (   tree1.isAscending(j) != tree2.isAscending(j)
          || !tree1.getColumnName(j).equals(tree2.getColumnName(j))
          || tree1.fieldType(j) != tree2.fieldType(j) ) {
        return false;
      }
    }
  }
  return true;
}

/**
 * Foreign keys are compared in sorted-list order on column count, referenced table, delete rule
 * and column names.
 */
private boolean hasSameForeignKeys(TableDefinition another) {
  if (this == another) {
    return true;
  }
  int count = this.getForeignKeyCount();
  if (count != another.getForeignKeyCount()) {
    return false;
  }
  for (int i = 0; i < count; ++i) {
    ForeignKey fk1 = this.getForeignKey(i);
    ForeignKey fk2 = another.getForeignKey(i);
    int cc = fk1.getColumnCount();
    if (cc != fk2.getColumnCount()) {
      return false;
    }
    if (   !fk1.getRefQualifiedName().equals(fk2.getRefQualifiedName())
        || fk1.getOnDelete() != fk2.getOnDelete() ) {
      return false;
    }
    for (int j = 0; j < cc; ++j) {
      if (!fk1.getColumnName(j).equals(fk2.getColumnName(j))) {
        return false;
      }
    }
  }
  return true;
}

/**
 * Requires the same full name, columns equal by their equals method position by position, and the
 * same foreign keys and trees.
 */
public boolean hasSameStructure(TableDefinition another) {
  if (this == another) {
    return true;
  }
  int count = m_Columns.size();
  if (count != another.m_Columns.size()) {
    return false;
  }
  if (!this.m_FullName.equals(another.m_FullName)) {
    return false;
  }
  for (int i = 0; i < count; ++i) {
    if (!m_Columns.get(i).equals(another.m_Columns.get(i))) {
      return false;
    }
  }
  if (!hasSameForeignKeys(another)) {
    return false;
  }
  if (!hasSameTrees(another)) {
    return false;
  }
  return true;
}

/**
 * Returns what ValueUtils.sizeOfValue gives for the value under this column's type code.
 */
public int compareColumnValue(int position, Object value) {
  int columnType = getColumnType(position);
  return ValueUtils.sizeOfValue(columnType, value);
}

/**
 * Advances input past one value of this column's type without returning it.
 */
public void writeColumn(int position, DataReader input)
  throws IOException
{
  int columnType = getColumnType(position);
  input.skipTypedValue(columnType);
}

public Object readColumn(int position, DataReader input)
  throws IOException
{
  int columnType = getColumnType(position);
  return input.readTypedValue(columnType);
}

public void writeColumnValue(int position, DataWriter output, Object value)
  throws IOException
{
  int columnType = getColumnType(position);
  output.writeTypedObject(value, columnType);
}

public Object parseColumnValue(int columnIndex, String s) {
  int columnType = getColumnType(columnIndex);
  return ValueUtils.parseValue(columnType, s);
}

/**
 * The three names are set once by the constructors and never changed.
 */
private final String m_Schema, m_TableName, m_FullName;
private String m_Comment, m_Owner;

/**
 * Cached primary key, set by setPrimaryKey or found lazily by hasPrimaryKey.
 */
private Index m_PrimaryKey;

/**
 * Columns indexed by position; slots may be null while addColumn fills positions out of order.
 */
private final ArrayList m_Columns = new ArrayList();
/**
 * m_Trees is indexed by tree number, and m_Indexes and m_ForeignKeys are kept sorted so they can
 * be searched by name.
 */
private final ArrayList m_Trees, m_Indexes, m_ForeignKeys;
/**
 * Maps each column name to its ColumnDef; it must hold the same objects as m_Columns.
 */
private final HashMap m_ColumnNames = new HashMap();
/**
 * Full names of tables whose foreign keys reference this table, kept sorted.
 */
private final TreeSet m_ChildTables;

}
