package app.accounting;

import java.util.ArrayList;

import lib.util.TextUtil;

/**
 * A join of a form's query with a table read by key: "table (k1,k2,...) Pn". The key columns are
 * cells of the row that the form's query (or a relation) provides; the other columns of the row
 * are read from the table.
 */
class KeyBinding {

  final DataForm form;
  /** Table (or table-valued call) joined by key. */
  final String label;
  final DataRow row;
  final String[] keyColumns;
  final String[] columns;
  /** With lazy refresh the joined values are only read with the record, not on every change. */
  final boolean lazy;

  KeyBinding(DataForm form, String keys, DataRow row, String table, boolean lazy) {
    this.form = form;
    this.label = table;
    this.row = row;
    // The key columns come from a comma-separated list.
    this.keyColumns = TextUtil.split(keys);
    this.lazy = lazy;
    ArrayList<String> out = new ArrayList<String>();
    // Row columns are numbered from 1.
    for (int i = 1; i <= row.columnCount(); i++) {
      String name = row.getColumnName(i);
      // Names are matched exactly. Any row column not named as a key is one of the columns read
      // from the table.
      if (!java.util.Arrays.asList(keyColumns).contains(name)) {
        out.add(name);
      }
    }
    columns = out.toArray(new String[out.size()]);
  }
}
