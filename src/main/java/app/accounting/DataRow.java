/*
 * Holds one record as an ordered set of named columns, each backed by a replaceable ValueHolder
 * cell addressed by a 1-based index or by name. A row starts in a building phase, where setColumn
 * appends names to its own ColumnSchema and cells to that schema's list. The first ensureLoaded
 * turns the cell list into the values array and swaps in the cached schema with the same key, so
 * rows with equal column lists share one schema instance. hasSameSchema, equals, compareValues and
 * positional copies all rely on the identity of that shared schema, and the typed getters cast
 * what getValue returns.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import client.jdbc.NamedRow;
import lib.util.ValueHolder;
import lib.util.KeyUtil;
import lib.util.Mutex;
import lib.util.MutexGuard;
import lib.util.SimpleValueHolder;
import lib.util.ObjectUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public final class DataRow implements NamedRow, Comparable {
  
  /**
   * Replaced at load time by the cached schema when one with the same key exists; from then on it
   * may be shared with other rows.
   */
  private ColumnSchema schema;
  /**
   * Null during the building phase, when cells live in schema.cells; once loaded, it holds one
   * holder per column in column order.
   */
  private ValueHolder[] values;
  /**
   * Guards this row's switch from schema.cells to values; getCell, setCell and setColumn take it
   * too.
   */
  private final Mutex lock = new Mutex();
  
  /**
   * Guards schemaCache, which all rows share; resolveSchema takes it while already holding the
   * row's own lock.
   */
  private static final Mutex sharedLock = new Mutex();
  
  /**
   * Maps a schema key to the canonical ColumnSchema for it; this class only adds entries and never
   * removes them.
   */
  private static final HashMap schemaCache = new HashMap();
  
  /** Esquemas compartidos para filas de código, y de código y nombre.
  */
  private static final ColumnSchema codeSchema = new ColumnSchema();
  
  private static final ColumnSchema codeNameSchema = new ColumnSchema();
  
  static {
    // Registered first, so a row built column by column with these names looks up these same
    // instances and then counts as having the same schema as rows made by the one- and two-cell
    // constructors.
    codeSchema.addColumn("CODIGO", null);
    codeSchema.columnNames.trimToSize();
    schemaCache.put(codeSchema.computeKey(), codeSchema);
    codeNameSchema.addColumn("CODIGO", null);
    codeNameSchema.addColumn("NOMBRE", null);
    codeNameSchema.columnNames.trimToSize();
    schemaCache.put(codeNameSchema.computeKey(), codeNameSchema);
  }
  
  /**
   * Used when the schema is already resolved: the row is loaded at once and gets fresh,
   * independent holders rather than shared cells.
   */
  private DataRow(ColumnSchema schema) {
    this.schema = schema;
    values = new ValueHolder[this.schema.columnNames.size()];
    for (int k = 0; k < values.length; ++k)
      values[k] = new SimpleValueHolder();
  }
  
  /**
   * Starts an empty row in the building phase with its own schema; columns are added with
   * addColumn, setColumn or bind before first use.
   */
  public DataRow() {
    schema = new ColumnSchema();
  }
  
  /**
   * Copies values, not cells: the new row shares the schema but writes each value into a new
   * holder, so later writes to either row stay separate.
   */
  public DataRow(DataRow other) {
    other.ensureLoaded();
    schema = other.schema;
    values = new ValueHolder[schema.columnNames.size()];
    for (int k = 0; k < values.length; ++k)
      values[k] = new SimpleValueHolder(other.readValue(k + 1));
  }
  
  /**
   * Returns a row with the same schema but new holders from SimpleValueHolder's no-argument
   * constructor; this row's values are not carried over.
   */
  public DataRow copy() {
    ensureLoaded();
    return new DataRow(schema);
  }
  
  public DataRow(String... names) {
    this();
    for (String name : names)
      addColumn(name);
  }
  
  /**
   * The given holder is used directly, so the row shares that cell with whoever else holds it, and
   * there is no building phase.
   */
  public DataRow(ValueHolder c1) {
    schema = codeSchema;
    values = new ValueHolder[]{c1};
  }
  
  public DataRow(ValueHolder c1, ValueHolder c2) {
    schema = codeNameSchema;
    values = new ValueHolder[]{c1, c2};
  }
  
  /**
   * Public read and write paths call this first, which makes loading lazy and lets repeated calls
   * do nothing.
   */
  private void ensureLoaded() {
    try (MutexGuard g = lock.lock()) {
      if (values == null)
        resolveSchema();
    }
  }
  
  /**
   * The values check is repeated under the shared lock so a row is converted only once. Dropping
   * schema.cells ends the building phase, and when the cache already has the key, the row's own
   * schema is discarded for the cached one.
   */
  private void resolveSchema() {
    try (MutexGuard g = sharedLock.lock()) {
      if (values != null)
        return;
      int n = schema.columnNames.size();
      values = (ValueHolder[])schema.cells.toArray(new ValueHolder[n]);
      schema.cells = null;
      String key = schema.computeKey();
      ColumnSchema other = (ColumnSchema)schemaCache.get(key);
      if (other == null) {
        schemaCache.put(key, schema);
        schema.columnNames.trimToSize();
      } else
        schema = other;
    }
  }
  
  /**
   * Joins values in column order with ", "; for a row holding 5 and null this gives "5, null".
   */
  public String toString() {
    ensureLoaded();
    StringBuilder b = new StringBuilder();
    int n = columnCount();
    b.append(readValue(1));
    for (int k = 2; k <= n; ++k)
      b.append(", " + readValue(k));
    return b.toString();
  }
  
  /**
   * The key is set by computeKey during loading, so after ensureLoaded this is non-null.
   */
  public String schemaKey() {
    ensureLoaded();
    return schema.key;
  }
  
  public String keyOf(String[] columns) {
    ensureLoaded();
    return KeyUtil.keyOf(schema.columnNames, columns);
  }
  
  public XArray getValueList() {
    ensureLoaded();
    XArray result = new XArray();
    for (int k = 1; k <= values.length; ++k)
      result.add(readValue(k));
    return result;
  }
  
  /**
   * Keys are column names and values the current cell values, put in column order.
   */
  public XMap toMap() {
    ensureLoaded();
    XMap result = new XMap();
    for (int k = 1; k <= values.length; ++k)
      result.put(getColumnName(k), readValue(k));
    return result;
  }
  
  /**
   * Only valid while building: the assertion rejects loaded rows and null cells, and
   * ColumnSchema.addColumn throws IllegalArgumentException for a name already present.
   */
  public void setColumn(String name, ValueHolder c) {
    try (MutexGuard g = lock.lock()) {
      assert (values == null && c != null);
      schema.addColumn(name, c);
    }
  }
  
  public void addColumn(String name) {
    setColumn(name, new SimpleValueHolder());
  }
  
  /**
   * Writes null into each existing holder instead of replacing holders, so cells shared with other
   * rows are cleared there too.
   */
  public void clearValues() {
    ensureLoaded();
    for (ValueHolder value : values)
      value.setObject(null);
  }
  
  
  /**
   * With the same schema, values are copied position by position. Otherwise columns are matched by
   * name, looping over whichever row has fewer columns: with this row A,B,C and the other
   * A,C,D,E,F, it visits A,B,C, copies A and C and leaves B unchanged.
   */
  public void copyFrom(DataRow other) {
    final int columns = columnCount();
    if (hasSameSchema(other))
      for (int k = 1; k <= columns; ++k)
        writeValue(k, other.readValue(k));
    else {
      final int others = other.columnCount();
      if (columns < others) {
        for (int k = 1; k <= columns; ++k) {
          int p = other.columnIndex(getColumnName(k));
          if (p > 0)
            writeValue(k, other.readValue(p));
        }
      } else
        for (int q = 1; q <= others; ++q) {
          int p = columnIndex(other.getColumnName(q));
          if (p > 0)
            writeValue(p, other.readValue(q));
        }
    }
  }
  
  /**
   * Each name must exist in both rows, since requireColumnIndex asserts on it; values go into this
   * row's existing holders.
   */
  public void copyColumnsFrom(DataRow other, String[] columns) {
    ensureLoaded();
    other.ensureLoaded();
    for (String c : columns)
      writeValueByName(c, other.readValueByName(c));
  }
  
  /**
   * Matches result set columns to row columns by exact name, so result set columns with no row
   * column are ignored and unmatched row columns keep their values.
   */
  public void loadFromResultSet(ResultSet rs) throws SQLException {
    ensureLoaded();
    ResultSetMetaData meta = rs.getMetaData();
    int n = meta.getColumnCount();
    for (int p, k = 1; k <= n; ++k) {
      p = columnIndex(meta.getColumnName(k));
      if (p > 0)
        writeValue(p, rs.getObject(k));
    }
  }
  
  /**
   * Purely positional: result set column k goes to row column k, so the result set must supply at
   * least as many columns as the row, in the same order.
   */
  public void loadValuesFromResultSet(ResultSet rs) throws SQLException {
    ensureLoaded();
    for (int k = 1; k <= values.length; ++k)
      writeValue(k, rs.getObject(k));
  }
  
  /**
   * Counts schema names, which grow during building, so the count is right in both phases.
   */
  public int columnCount() {
    return schema.columnNames.size();
  }
  
  public String getColumnName(int i) {
    return (String)schema.columnNames.get(i - 1);
  }
  
  /**
   * Returns the 1-based index, or 0 for an unknown name, which callers test with p > 0.
   */
  public int columnIndex(String name) {
    Integer i = (Integer)schema.columnIndexes.get(name);
    return (i == null ? 0 : i.intValue());
  }
  
  /**
   * With assertions disabled an unknown name reaches intValue on null and throws
   * NullPointerException instead.
   */
  public int requireColumnIndex(String name) {
    Integer i = (Integer)schema.columnIndexes.get(name);
    assert i != null : "No existe la columna " + name;
    return i.intValue();
  }
  
  public boolean isInstanceAt(int i, Class type) {
    return type.isInstance(getCell(i));
  }
  
  public boolean isInstanceByName(String name, Class type) {
    return type.isInstance(getCellByName(name));
  }
  
  /**
   * Returns the holder object itself, taken from schema.cells while building and from values once
   * loaded.
   */
  public ValueHolder getCell(int i) {
    try (MutexGuard g = lock.lock()) {
      return (values == null ? (ValueHolder)schema.cells.get(i - 1) :
                               values[i - 1]);
    }
  }
  
  public ValueHolder getCellByName(String name) {
    return getCell(requireColumnIndex(name));
  }
  
  /**
   * Replaces the holder, not its value; afterwards this column reads and writes through c.
   */
  public void setCell(int i, ValueHolder c) {
    try (MutexGuard g = lock.lock()) {
      assert c != null;
      if (values == null)
        schema.cells.set(i - 1, c);
      else
        values[i - 1] = c;
    }
  }
  
  public void setCellByName(String name, ValueHolder c) {
    setCell(requireColumnIndex(name), c);
  }

  public ValueHolder getColumnByName(String name) {
    return getCellByName(name);
  }

  /** Shares another row's cell, so both rows always hold the same value in that column. */
  public void linkCell(String name, ValueHolder c) {
    setCellByName(name, c);
  }

  /**
   * Binds a cell to a column: replaces the cell of an existing column, or adds the column while
   * the row is being built.
   */
  public void bind(String name, ValueHolder c) {
    // An existing column has its cell replaced in either phase; a new column goes through
    // setColumn, which asserts the row is still building.
    int i = columnIndex(name);
    if (i > 0)
      setCell(i, c);
    else
      setColumn(name, c);
  }

  /**
   * A cell is bound to the column; a plain null (which picks this overload) is written as a value.
   */
  public void setValueByName(String name, ValueHolder c) {
    if (c == null)
      setValue(requireColumnIndex(name), null);
    else
      bind(name, c);
  }

  /**
   * Binds the holder as the column's cell through bind rather than copying its value.
   */
  public void writeValueByName(String name, ValueHolder c) {
    bind(name, c);
  }
  
  
  /**
   * These four helpers skip ensureLoaded and locking, so callers must load both rows first, as the
   * public methods do.
   */
  private Object readValue(int colIndex) {
    return values[colIndex - 1].getObject();
  }
  
  private Object readValueByName(String name) {
    return readValue(requireColumnIndex(name));
  }
  
  private void writeValue(int colIndex, Object value) {
    values[colIndex - 1].setObject(value);
  }
  
  private void writeValueByName(String name, Object value) {
    writeValue(requireColumnIndex(name), value);
  }
  
  /**
   * Returns the raw stored object; the typed getters below cast it and throw ClassCastException
   * when the stored type differs.
   */
  public Object getValue(int colIndex) {
    ensureLoaded();
    return readValue(colIndex);
  }
  
  public Object getValueByName(String name) {
    return getValue(requireColumnIndex(name));
  }

  @Override
	public Object getObject(String name) {
    return getValue(requireColumnIndex(name));
	}

  public boolean isNull(int colIndex) {
    return (getValue(colIndex) == null);
  }
  
  public boolean isNullByName(String name) {
    return (getValueByName(name) == null);
  }
  
  public void setValue(int colIndex, Object value) {
    ensureLoaded();
    writeValue(colIndex, value);
  }
  
  public void setValueByName(String name, Object value) {
    setValue(requireColumnIndex(name), value);
  }
  
  
  /** Obtiene el character alamacenado en la columna requerida; como
      <i>String</i>, debe tener un sólo character.
  */
  public char getChar(int colIndex) {
    // Null and the empty string both give char 0; two or more characters raise AssertionError.
    String value = (String)getValue(colIndex);
    if (value == null) return 0;
    switch (value.length()) {
    case 0:  return 0;
    
    case 1:  return value.charAt(0);
    
    default: throw new AssertionError("El objeto no es un car\u00e1cter");
    }
  }
  
  /** Obtiene el character alamacenado en la columna requerida; como
      <i>String</i>, debe tener un sólo character.
  */
  public char getCharByName(String name) {
    return getChar(requireColumnIndex(name));
  }
  
  public int getInt(int colIndex) {
    // A null cell reads as 0, so a stored 0 and a missing value look the same; getInteger keeps
    // the null.
    Integer i = (Integer)getValue(colIndex);
    return (i == null ? 0 : i.intValue());
  }
  
  public int getIntByName(String name) {
    return getInt(requireColumnIndex(name));
  }
  
  public Integer getInteger(String columnName) {
    return (Integer)getValue(requireColumnIndex(columnName));
  }
  
  public BigDecimal getDecimal(String columnName) {
    return (BigDecimal)getValue(requireColumnIndex(columnName));
  }
  
  public boolean getBoolean(int colIndex) {
    // Null reads as false.
    Boolean i = (Boolean)getValue(colIndex);
    return (i == null ? false : i.booleanValue());
  }
  
  public boolean getBooleanByName(String name) {
    return getBoolean(requireColumnIndex(name));
  }
  
  public byte[] getBytes(int colIndex) {
    return (byte[])getValue(colIndex);
  }
  
  public byte[] getBytesByName(String name) {
    return getBytes(requireColumnIndex(name));
  }
  
  public String getString(int colIndex) {
    return (String)getValue(colIndex);
  }
  
  public String getStringByName(String columnName) {
    return (String)getValue(requireColumnIndex(columnName));
  }
  
  
  public XDate getDate(String columnName) {
    return (XDate)getValue(requireColumnIndex(columnName));
  }
  
  /**
   * Compares schema instances, not column names, relying on both rows having resolved through
   * schemaCache.
   */
  public boolean hasSameSchema(DataRow other) {
    ensureLoaded();
    other.ensureLoaded();
    return schema == other.schema;
  }

  /**
   * Compares holders by identity, so this tells whether the very same cell object is linked into
   * this row, not whether an equal value is present.
   */
  public boolean containsCell(ValueHolder c) {
    int n = columnCount();
    for (int k = 1; k <= n; ++k)
      if (getCell(k) == c)
        return true;
    return false;
  }

  /**
   * Reads other.values directly without ensureLoaded, so the other row must already be loaded.
   */
  public boolean containsAllCells(DataRow other) {
    for (ValueHolder c : other.values)
      if (!containsCell(c))
        return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Combines value hashes as 31 * result + h starting at 1: for values null and "a" it is 31 * 1
    // + 0 = 31, then 31 * 31 + 97 = 1058. The schema is left out, which stays consistent because
    // equals requires the same schema.
    ensureLoaded();
    int result = 1;
    for (ValueHolder c : values) {
      Object value = c.getObject();
      result = 31 * result + (value == null ? 0 : value.hashCode());
    }
    return result;
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof DataRow))
      return false;
    DataRow data = (DataRow)other;
    // Rows with equal values but different schemas are unequal.
    if (!hasSameSchema(data))
      return false;
    for (int k = 1; k <= values.length; ++k)
      if (!ObjectUtil.equal(readValue(k), data.readValue(k)))
        return false;
    return true;
  }
  
  /**
   * Compara los valores de las columnas solicitadas contra
   * las columnas de ésta instancia.
   * @param other Instancia a comparar.
   * @param columns Lista de columnas.
   * @return True si todos los valores solicitados son iguales.
   */
  public boolean sameValuesFor(DataRow other, String... columns) {
    // Names are looked up separately in each row, so the schemas may differ, but each name must
    // exist in both.
    if (other == null)
      return false;
    if (other == this)
      return true;
    ensureLoaded();
    other.ensureLoaded();
    for (String column : columns)
      if (!ObjectUtil.equal(readValueByName(column), other.readValueByName(column)))
        return false;
    return true;
  }
  
  /**
   * Compara los valores en las posiciones solicitadas contra
   * las columnas de ésta instancia.
   * @param other Instancia a comparar.
   * @param positions Índices de columnas.
   * @return True si todos los valores solicitados son iguales.
   */
  public boolean sameValuesAt(DataRow other, int[] positions) {
    if (other == null)
      return false;
    if (other == this)
      return true;
    // Positions are 1-based and read in both rows, hence the same-schema requirement.
    if (!hasSameSchema(other))
      throw new IllegalArgumentException();
    for (int p : positions)
      if (!ObjectUtil.equal(readValue(p), other.readValue(p)))
        return false;
    return true;
  }
  
  /**
   * Compara los valores contenidas en ésta instancia, con los de otra.
   * @param other Instancia para comparar.
   * @return Especifica <i>less than</i>, <i>equal to</i> o <i>greater
   *         than</i>, de acuerdo con la comparación de los primeros
   *         valores diferentes.
   * @throws IllegalArgumentException El esquema de ésta instancia, 
   *                       no coincide con el de la otra instancia.
   * @throws AssertionError El tipo de un valor no tiene comparación
   *                definida.
   */
  public int compareValues(DataRow other) {
    if (this == other)
      return 0;
    if (!hasSameSchema(other))
      throw new IllegalArgumentException();
    int n = values.length;
    int result = 0;
    // Stops at the first non-zero comparison. Null sorts before any value and two nulls are equal;
    // the type comes from this row's value and the other is cast to it. Example: (1, "b") against
    // (1, "a") gives 0 at column 1, then "b".compareTo("a") = 1, so the result is 1.
    for (int k = 1; k <= n && result == 0; ++k) {
      Object v1 = readValue(k);
      Object v2 = other.readValue(k);
           if (v1 != null && v2 != null)
              if (v1 instanceof Integer)
        result = ((Integer)v1).compareTo((Integer)v2);
      else if (v1 instanceof String)
        result = ((String)v1).compareTo((String)v2);
      else if (v1 instanceof Boolean)
        result = ((Boolean)v1).compareTo((Boolean)v2);
      else if (v1 instanceof Long)
        result = ((Long)v1).compareTo((Long)v2);
      else if (v1 instanceof BigDecimal)
        result = ((BigDecimal)v1).compareTo((BigDecimal)v2);
      else if (v1 instanceof XDate)
        result = ((XDate)v1).compareTo((XDate)v2);
      else if (v1 instanceof XTime)
        result = ((XTime)v1).compareTo((XTime)v2);
      else
        throw new AssertionError("Comparaci\u00f3n no definida: " + 
                                 v1.getClass());
           else
      result = (v1 == null && v2 == null ? 0 : v1 == null ? -1 : 1);
    }
    return result;
  }
  
  /**
   * Obtiene los nombres de las columnas que contienen valores diferentes
   * en ambas instancias.
   */
  public ArrayList differingColumns(DataRow other) {
    if (this == other)
      return new ArrayList();
    if (!hasSameSchema(other))
      throw new IllegalArgumentException();
    // Names come out in column order.
    ArrayList list = new ArrayList(values.length);
    for (int k = 1; k <= values.length; ++k)
      if (!ObjectUtil.equal(readValue(k), other.readValue(k)))
        list.add(getColumnName(k));
    return list;
  }
  
  
  /**
   * Throws ClassCastException for a non-DataRow argument and IllegalArgumentException for a row of
   * another schema.
   */
  public int compareTo(Object o) {
    return compareValues((DataRow)o);
  }
}
