/*
 * Ties key columns in a row of controls to dependent columns filled by the lookup named in
 * callSignature. The constructor derives the dependents through keyOf, leaves ConstantValue
 * columns out, builds the pendingValues snapshot, adds validators to key text fields and disables
 * the dependent controls. Both refresh and validateAndLoad pass through shouldLoad, which compares
 * the controls with the snapshot, and then loadFromDatabase; the running flag stops the nested
 * call back through the dialog's applyDependencies from loading this link again.
 */
package app.accounting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ConstantValue;
import lib.util.TextUtil;
import lib.util.ValueHolder;

class ForeignKeyLink {

  String[] referencedColumns; // union de columnas a comprobar
  String[] selectedColumns; // dependencias tras actualizarse
  private String[] dependentColumns; // dependencias iniciales

  String callSignature;
  private String errorMessage;
  DataRow values; // controles enlazados
  DataRow pendingValues; // copia de los últimos valores comprobados

  private boolean running;

  ForeignKeyLink(DataEntryDialog dialog, String referencedColumns, DataRow values, String callSignature, String errorMessage) {
    this.dialog = dialog;
    running = false;
    this.referencedColumns = TextUtil.split(referencedColumns);
    this.selectedColumns = TextUtil.split(values.keyOf(this.referencedColumns));
    dependentColumns = selectedColumns;

    this.values = values;
    this.callSignature = callSignature;
    this.errorMessage = errorMessage;

    // Leave the ConstantValue columns out of the dependent columns.

    ArrayList nonNullColumns = new ArrayList();
    for (String name : selectedColumns)
      if (!values.isInstanceByName(name, ConstantValue.class))
        nonNullColumns.add(name);

    // When no column is a ConstantValue the snapshot copies the whole row; otherwise it holds only
    // the key and remaining dependent columns.
    if (selectedColumns.length == nonNullColumns.size())
      pendingValues = new DataRow(values);
    else {
      dependentColumns = (String[]) nonNullColumns.toArray(new String[nonNullColumns.size()]);
      this.selectedColumns = dependentColumns;

      // Snapshot with only the key and dependent columns

      pendingValues = new DataRow();
      for (String name : this.referencedColumns)
        pendingValues.addColumn(name);
      for (String name : selectedColumns)
        pendingValues.addColumn(name);
    }

    // Add validators

    for (int i = 0; i < this.referencedColumns.length; ++i) {

      // True only for the final key column, so the not-found message is shown by that field's
      // validator alone.
      final boolean last = (i + 1 == this.referencedColumns.length);
      ValueHolder x = this.values.getCellByName(this.referencedColumns[i]);
      if (x instanceof ValidatedTextField) {
        ((ValidatedTextField) x).setUpperCase(true);
        ((ValidatedTextField) x).addValidator((Function<Boolean, Boolean>) validateOnly -> {
          boolean found;
          try {
            found = validateAndLoad();
          } catch (AssertionError | Exception ex) {
            dialog.handleError(ex);
            return false;
          }

          // Rejects and warns only when validating, nothing was found and an error message exists;
          // every other outcome accepts the value.
          if (validateOnly && !found && last && this.errorMessage != null) {
            Dialogs.showMessage(dialog, "Error", "No se ha encontrado: " + this.errorMessage, "Aceptar", Dialogs.ERROR);
            return false;
          }

          return true;
        });
      }
    }

    // Disable the dependent controls

    for (String name : dependentColumns) {
      ValueHolder x = this.values.getCellByName(name);
      if (x instanceof JComponent)
        ((JComponent) x).setEnabled(false);
    }
  }

  private boolean hasMissingKeys() {
    for (String name : referencedColumns)
      if (values.getValueByName(name) == null)
        return true;
    return false;
  }

  private void clearDependents() {
    for (String name : selectedColumns) {
      assert !values.isInstanceByName(name, ConstantValue.class);
      values.setValueByName(name, (Object) null);
    }

    pendingValues.copyFrom(values);

    // With an error message and all keys present, the snapshot's keys are nulled so shouldLoad
    // next sees the key as changed (filter false, page true) and retries the lookup.
    if (errorMessage != null && !hasMissingKeys())
      for (String name : referencedColumns)
        pendingValues.setValueByName(name, (Object) null);
  }

  private boolean shouldLoad() {
    if (running)
      return false;

    if (hasMissingKeys()) {
      clearDependents();
      return false;
    }

    // filter means the keys match the snapshot, page means the dependents do. A load happens only
    // when exactly one differs: a new key typed while the dependents still match gives false^true.
    // When both differ the snapshot is just updated; when neither differs, nothing loads.
    boolean filter = values.sameValuesFor(pendingValues, referencedColumns);
    boolean page = values.sameValuesFor(pendingValues, dependentColumns);

    if (!filter && !page)
      pendingValues.copyFrom(values);

    return (filter ^ page);
  }

  /**
   * Carga los valores dependientes si la clave ha cambiado; si no se
   * encuentran y hay mensaje de error, lanza una excepción.
   */
  final void refresh() throws SQLException {
    if (!shouldLoad())
      return;

    running = true;
    try {
      // A miss clears the dependents and, if an error message is set, is thrown as an
      // SQLException.
      if (!loadFromDatabase()) {
        clearDependents();
        if (errorMessage != null)
          throw new SQLException("No se ha encontrado: " + errorMessage);
      }
    } finally {
      running = false;
    }
  }

  final boolean validateAndLoad() {
    boolean success = true;

    if (shouldLoad()) {
      running = true;
      try {
        if (!loadFromDatabase()) {
          success = false;
          clearDependents();
        }

        // Reloads every link so links fed by the loaded values update; running keeps this one from
        // reentering.
        dialog.applyDependencies();
      } finally {
        running = false;
      }
    }

    return success;
  }

  private boolean loadFromDatabase() {
    // Loads into a copy; if the controls then do not hold the loaded key and dependent values, the
    // lookup counts as failed and the snapshot stays as it was.
    DataRow outValues = new DataRow(values);
    if (QueryUtil.loadRecord(dialog.connection, callSignature, referencedColumns, outValues)) {
      values.copyFrom(outValues);

      if (!values.sameValuesFor(outValues, referencedColumns) ||
          !values.sameValuesFor(outValues, selectedColumns))
        return false;

      pendingValues.copyFrom(outValues);
      return true;
    }

    return false;
  }

  final DataEntryDialog dialog;
}
