/*
 * Binds a grid's key fields to a database lookup. When a key field validates, the row reloads its
 * record and then reloads the other key rows once and refreshes the grid. A snapshot of the last
 * loaded values separates real edits from repeats. Fields fixed by the partial key are disabled
 * and cleared on a failed lookup, and the owner's initialized flag is shared by all rows to stop
 * reloads from cascading.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;

class FieldRow {

  final String[] fieldNames;

  private final String[] disabledFields;

  final String title;

  private final String errorMessage;

  final DataRow values;

  private final DataRow snapshot;

  final int rowIndex;

  final RecordGrid owner;

  FieldRow(RecordGrid owner, String[] fieldNames, DataRow partialKey, String title, String errorMessage) {
    this.owner = owner;

    this.fieldNames = fieldNames;
    disabledFields = lib.util.Convert.normalize(partialKey.keyOf(this.fieldNames));
    values = partialKey;
    this.title = title;
    this.errorMessage = errorMessage;
    // Rows are numbered in creation order by how many visible rows the owner already holds.
    rowIndex = owner.visibleRows.size();

    snapshot = new DataRow();
    for (String fieldName : this.fieldNames) {
      snapshot.addColumn(fieldName);
    }

    for (int i = 0; i < this.fieldNames.length; i++) {
      final boolean isLast = i + 1 == this.fieldNames.length;
      lib.util.ValueHolder field = values.getCellByName(this.fieldNames[i]);
      if (field instanceof ValidatedTextField) {
        ValidatedTextField validatedField = (ValidatedTextField) field;
        validatedField.setUpperCase(true);
        validatedField.addValidator(new Function<Boolean, Boolean>() {
          @Override public Boolean apply(Boolean isValid) {
            try {
              // Only valid input triggers a lookup; a failed lookup raises an error only on the
              // last field and only when an error message was given, otherwise the input still
              // passes.
              if (isValid && !saveRow() && isLast && FieldRow.this.errorMessage != null) {
                throw new SQLException("No se ha encontrado: " + FieldRow.this.errorMessage);
              }
            } catch (Exception e) {
              // Any failure, including the not-found case, is reported through the grid and
              // rejects the input.
              FieldRow.this.owner.reportError(e);
              return false;
            }
            return true;
          }
        });
      }
    }

    for (String string : disabledFields) {
      lib.util.ValueHolder field = values.getCellByName(string);
      if (field instanceof JComponent) {
        ((JComponent) field).setEnabled(false);
      }
    }

  }

  // True when any of the key fields is empty.
  private boolean hasChanged() {
    for (String fieldName : fieldNames) {
      if (values.isNullByName(fieldName)) return true;
    }
    return false;
  }

  private void revertFields() {
    // Clears the fields fixed by the partial key and re-snapshots, so the next check compares
    // against the cleared state.
    for (String fieldName : disabledFields) {
      values.setValueByName(fieldName, (Object) null);
    }
    saveSnapshot();
  }

  final void saveSnapshot() {
    snapshot.copyFrom(values);
  }

  private boolean checkChanges() {
    // A row with an empty key field counts as unchanged, after its disabled fields have been
    // cleared.
    if (hasChanged()) {
      revertFields();
      return false;
    }
    return !values.sameValuesFor(snapshot, fieldNames);
  }

  private boolean saveRow() throws RequiredFieldException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // An unchanged row is treated as already saved and skips the database lookup.
    if (!checkChanges()) return true;

    if (QueryUtil.loadRecord(owner.getConnection(), title, fieldNames, values)) {
      snapshot.copyFrom(values);
      saveRelated();
      return true;
    } else {
      revertFields();
      return false;
    }
  }

  private void saveRelated() throws RequiredFieldException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // The flag is set while one row reloads the others, so their nested saveRow calls return here
    // instead of cascading back; the finally block clears it even when a reload throws.
    if (owner.foreignKeys == null || owner.initialized) return;

    owner.initialized = true;
    try {
      for (Object item : owner.foreignKeys) {
        FieldRow check = (FieldRow) item;
        if (check != this) {
          check.saveRow();
        }
      }
      owner.updateRows(false);
    } finally {
      owner.initialized = false;
    }
  }
}
