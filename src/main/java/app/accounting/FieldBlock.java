package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.util.TextUtil;
import lib.util.ValueHolder;

import lombok.SneakyThrows;

/**
 * A relation of a form: a row of cells read from a table by key. The key columns are cells shared
 * with the form (or with another relation); the other columns are looked up. DataForm.buildQuery
 * may later widen the FROM text (condition), add join conditions (label) with their parameters
 * (dependents), and replace the row by one with the joined columns.
 */
class FieldBlock {

  final DataForm form;
  DataRow row;
  /** Copy of the values as last read or saved. */
  DataRow workRow;
  /** FROM text: the table, then the joined tables. */
  String condition;
  /** Extra WHERE conditions set by DataForm.buildQuery, or null. */
  String label;
  final String[] keyColumns;
  final String[] columns;
  final String[] outputColumns;
  /** Values of the "?" in label, in order. */
  ArrayList dependents;
  /** Relations whose columns this one's query already reads. */
  ArrayList<FieldBlock> linked;
  /** Name shown when a key is not found; null accepts a missing row. */
  final String message;

  FieldBlock(DataForm form, String keys, DataRow row, String table, String message, boolean detail) {
    this.form = form;
    this.row = row;
    this.workRow = new DataRow(row);
    this.condition = table;
    this.keyColumns = TextUtil.split(keys);
    this.message = message;
    List<String> keyList = Arrays.asList(keyColumns);
    ArrayList<String> out = new ArrayList<String>();
    for (int i = 1; i <= row.columnCount(); i++) {
      String name = row.getColumnName(i);
      if (!keyList.contains(name)) {
        out.add(name);
      }
    }
    columns = out.toArray(new String[out.size()]);
    outputColumns = columns;
    if (!detail) {
      // As FormForeignKeyLink in dialogs: a key typed in a field is looked up when the field is left
      // or Enter is pressed, filling the other columns (the name beside a code).
      for (String key : keyColumns) {
        ValueHolder cell = row.getCellByName(key);
        if (cell instanceof ValidatedTextField) {
          ((ValidatedTextField) cell).addValidator(showWarning -> {
            try {
              // tryLoad never demands a row, so an unknown key only clears the other columns. Only
              // a failure of the read itself reaches the catch.
              form.executeQuery(this::tryLoad);
              return true;
            } catch (AssertionError | Exception ex) {
              if (showWarning) {
                form.handleError(ex);
              }
              // With the warning shown, a failed lookup keeps the field invalid. Without it, the
              // failure is ignored and the field is accepted.
              return !showWarning;
            }
          });
        }
      }
    }
  }

  /** Reads the relation again; a missing row only clears it. */
  @SneakyThrows(SQLException.class)
  void tryLoad() {
    load(false);
  }

  /** Reads the relation before saving; a missing row with a message is an error. */
  @SneakyThrows(SQLException.class)
  void executeQuery() throws RequiredFieldException {
    load(true);
  }

  private void load(boolean strict) throws SQLException {
    Object[] keys = new Object[keyColumns.length];
    for (int k = 0; k < keyColumns.length; k++) {
      keys[k] = row.getValueByName(keyColumns[k]);
      if (keys[k] == null) {
        // A relation whose key was as incomplete when last read keeps what was typed in its
        // columns (a new client's bank account, whose number is only given on saving).
        if (!Arrays.equals(keysOf(row), keysOf(workRow))) {
          clear();
          workRow.copyFrom(row);
        }
        // Any null key ends the read with no query sent.
        return;
      }
    }
    // A detail row holds what the user typed once it is read for its keys: it is read again only
    // for other keys, so saving sends the edits and not the stored values.
    if (this instanceof DetailFieldBlock && Arrays.equals(keys, keysOf(workRow))) {
      return;
    }
    // Columns are read in row order; the key columns of the first table are plain names.
    StringBuilder sql = new StringBuilder("SELECT ");
    int[] targets = new int[row.columnCount()];
    int n = 0;
    for (int i = 1; i <= row.columnCount(); i++) {
      // Key columns are not selected because they are bound as parameters in the WHERE text.
      if (!Arrays.asList(keyColumns).contains(row.getColumnName(i))) {
        sql.append(n == 0 ? "" : ",").append(row.getColumnName(i));
        targets[n++] = i;
      }
    }
    // With no looked-up columns, selecting the first key keeps the SQL valid. The read then only
    // tests whether the row exists.
    if (n == 0) {
      sql.append(keyColumns[0]);
    }
    String table = condition;
    int comma = table.indexOf(',');
    // The last word of the first table's text is its alias or name. For example, "CUENTAS C,
    // BANCOS B" gives C. It qualifies the keys, since joined tables may share column names.
    String[] first = (comma > 0 ? table.substring(0, comma) : table).trim().split("\\s+");
    String qualifier = first[first.length - 1];
    sql.append(" FROM ").append(table).append(" WHERE ");
    for (int k = 0; k < keyColumns.length; k++) {
      sql.append(k == 0 ? "" : " AND ").append(qualifier).append('.').append(keyColumns[k]).append("=?");
    }
    if (label != null && !label.isEmpty()) {
      sql.append(" AND ").append(label);
    }
    try (PreparedStatement ps = form.getConnection().prepareStatement(sql.toString())) {
      // Parameters go keys first, then dependents, the same order as the "?" in the WHERE text.
      int p = 1;
      for (Object key : keys) {
        ps.setObject(p++, key);
      }
      if (dependents != null) {
        for (Object d : dependents) {
          ps.setObject(p++, ((ValueHolder) d).getObject());
        }
      }
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        for (int j = 0; j < n; j++) {
          // Result column j+1 is the j-th non-key column, stored back at its row position
          // targets[j].
          row.setValue(targets[j], rs.getObject(j + 1));
        }
      } else {
        clear();
        if (strict && message != null) {
          throw new RequiredFieldException(message);
        }
      }
    }
    // workRow is set after every read, even one that found no row. The detail and incomplete-key
    // checks then compare against this read.
    workRow.copyFrom(row);
  }

  private Object[] keysOf(DataRow values) {
    Object[] keys = new Object[keyColumns.length];
    for (int k = 0; k < keyColumns.length; k++) {
      keys[k] = values.getValueByName(keyColumns[k]);
    }
    return keys;
  }

  /** Empties the looked-up columns; a detail row with no stored row gets the form's defaults. */
  private void clear() {
    List<String> keyList = Arrays.asList(keyColumns);
    for (int i = 1; i <= row.columnCount(); i++) {
      if (!keyList.contains(row.getColumnName(i))) {
        if (this instanceof DetailFieldBlock) {
          form.loadField(row.getCell(i));
        } else {
          row.setValue(i, null);
        }
      }
    }
  }
}
