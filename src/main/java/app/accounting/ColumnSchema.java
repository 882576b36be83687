package app.accounting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.util.ValueHolder;
import lib.util.KeyUtil;

/**
 * Column list and name index for rows; the key is set once, after which no columns may be added.
 */
class ColumnSchema {
  
  /** Nombres de las columnas.
  */
  final ArrayList columnNames = new ArrayList();
  
  /** Localiza un nombre de columna, y devuelve el índice (desde 1).
  */
  final Map columnIndexes = new HashMap();
  
  /** Clave usada por caché de esquemas.
  */
  String key;
  
  /** Celdas, mientras se construye el esquema.
  */
  List cells = new ArrayList();
  
  
  final void addColumn(String name, ValueHolder c) {
    assert (key == null);
    columnNames.add(name);
    cells.add(c);
    // Positions are 1-based, taken as the list size after adding; a repeated name throws but stays
    // appended to the lists.
    if (columnIndexes.put(name, columnNames.size()) != null)
      throw new IllegalArgumentException("Ya existe columna " + name);
  }
  
  /**
   * The key is computed once and cached, so it reflects columns present at that moment.
   */
  final String computeKey() {
    if (key == null)
      return key =  KeyUtil.keyOf(columnNames);
    return key;
  }
}
