/*
 * Drives one database-backed block of a FormFrame: it loads a record by key, tracks edits and
 * writes them through a stored procedure. Three rows share cells. formData holds the live values
 * of the form's controls, savedData is the snapshot of the last loaded or saved values, and
 * keyData holds formData's own key cells, or, in a child, views of the parent's cells. Setup runs
 * in order: constructor, setPrimaryKey or setSortKey, optionally setParentTable, then relation,
 * lookup and task registration, and finally buildQuery, which writes the query text. The save,
 * delete, refresh, search and reset toolbar listeners run their step, commit, and call
 * rollbackChanges in finally. Inserts, updates and deletes go through one procedure call that
 * names its action and packs the row values into arrays.
 */
package app.accounting;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ConstantValue;
import lib.util.TextUtil;
import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;
import lib.util.ValueWrapper;
import lib.util.WrappedValue;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * The RecordHandler methods here register relations, lookups and field tasks, run code through the
 * window's context and report errors.
 */
public abstract class DataForm implements RecordHandler {
  /**
   * Adds itself to the window's block list first, so the block order follows construction order;
   * linkParent relies on that order to chain a parent to its only child. Save, new, delete and
   * undo start enabled; refresh, search and reset stay null until their enable method is called.
   */
  public DataForm(FormFrame window, String tableName, String title) {
    window.getBlocks().add(this);
    screen = window.getToolbar();
    this.tableName = tableName;
    this.title = title;
    formData = new DataRow();
    queryRunner = new QueryCursor(window.getConnection());
    this.enableSave(true);
    this.enableNew(true);
    this.enableDelete(true);
    this.enableUndo(true);
  }

  public abstract FormFrame getWindow();

  /**
   * Builds the name recursively from the top parent down. For example, a parent titled "Asientos"
   * with a child titled "Líneas" gives "Asientos - Líneas". The separator is only added when this
   * form has a title, so an untitled child shows just its parent's name.
   */
  public final String getFullName() {
    StringBuilder sb = new StringBuilder();
    DataForm masterTab = this.getParentForm();
    if (masterTab != null) {
      sb.append(masterTab.getFullName());
      if (this.title != null) {
        sb.append(" - ");
      }
    }
    if (this.title != null) {
      sb.append(this.title);
    }
    return sb.toString();
  }

  private String buildTitle() {
    String title = this.getFullName();
    // The "   ++" suffix marks a record that has not been inserted yet.
    return this.newRecord ? title + "   ++" : title;
  }

  public final void setProcedureName(String procedureName) {
    this.procedureName = procedureName;
  }

  public final String getProcedureName() {
    return this.procedureName;
  }

  public final void setExtraData(Object extraData) {
    this.extraData = extraData;
  }

  public final Object getExtraData() {
    return this.extraData;
  }

  /**
   * The map is created on first use. Whatever it holds is sent with the next insert, update or
   * delete and then dropped, because bindParams clears extraData after binding it.
   */
  public final void putExtra(String key, Object value) {
    XMap map = (XMap)this.extraData;
    if (map == null) {
      this.extraData = map = new XMap();
    }
    map.put(key, value);
  }

  /**
   * Reads back a value stored by putExtra.
   */
  public final Object getExtra(String key) {
    return ((XMap)this.extraData).get(key);
  }

  public final void setKeepAfterSave(boolean keepAfterSave) {
    this.keepAfterSave = keepAfterSave;
  }

  public boolean isKeepAfterSave() {
    return this.keepAfterSave;
  }

  public boolean isModified() {
    return this.modified;
  }

  /**
   * When false, confirmSave returns true without asking, so pending changes are saved without a
   * prompt.
   */
  public final void setDirtyCheck(boolean dirtyCheck) {
    this.dirtyCheck = dirtyCheck;
  }

  /**
   * When true, a successful save is followed by searchRecords, which reloads the data.
   */
  public final void setAutoSearch(boolean autoSearch) {
    this.autoSearch = autoSearch;
  }

  public final void setReadable(boolean readable) {
    this.readable = readable;
  }

  public final boolean isReadable() {
    return this.readable;
  }

  /** Con false la ficha sólo se consulta: no guarda, no crea ni borra registros. */
  public final void setEditable(boolean editable) {
    // Undo is left as it was, so a read-only form can still reload its record.
    this.enableSave(editable);
    this.enableNew(editable);
    this.enableDelete(editable);
  }

  /**
   * Sent to the procedure with every action. When the parent form has it set, a child's call also
   * carries the parent's table, schema keys and values, and a delete in the child re-syncs the
   * parent's snapshot.
   */
  public final void setCascading(boolean cascading) {
    this.cascading = cascading;
  }

  /**
   * setPrimaryKey reads this flag and may turn it off again, so it only takes effect when it is
   * set before that call.
   */
  public final void setAutoKey(boolean autoKey) {
    this.autoKey = autoKey;
  }

  public final void setRequireExisting(boolean requireExisting) {
    // Setting it false also turns off automatic numbering. From then on, loadRecord throws "not
    // found" for a missing key instead of starting a new record, and setNewRecordState never
    // leaves newRecord true.
    this.requireExisting = requireExisting;
    if (!requireExisting) {
      this.setAutoKey(false);
    }
  }

  /**
   * The listener runs validation, save, commit and navigation in that order. Any error rolls the
   * transaction back and is reported; the finally block rolls back again and hides the busy
   * indicator in every case.
   */
  public final void enableSave(boolean enabled) {
    this.saveListener = !enabled ? null : (e) -> {
      BusyIndicator waiting = new BusyIndicator(this.getContext());
      try {
        // keyData holds the same cells as formData's key columns, so copying savedData into it
        // puts the last loaded key back into the form before the focused field is validated.
        if (!this.sortKeyOnly) {
          this.keyData.copyFrom(this.savedData);
        }
        if (this.canLeaveFocus() && this.confirmSave()) {
          // For a new auto-numbered record, the key typed or assigned before saving is kept so it
          // can be compared with the key the procedure returns.
          this.previousKey = this.newRecord && this.autoKey ? this.keyField.getObject() : null;
          // Captured before save because save ends with setNewRecordState(false).
          boolean newRec = this.newRecord;
          this.save();
          this.commitChanges();
          // Uses the captured flag, since newRecord has already been cleared by save.
          this.navigateAfterSave(newRec);
          if (this.previousKey != null) {
            // The notice appears only when the key field is a visible component. For example, a
            // form showing key 15 whose procedure inserted the record as 16 tells the user that 16
            // was used in place of 15.
            if (this.warnOnKeyChange && this.keyField instanceof JComponent) {
              if (!this.previousKey.equals(this.keyField.getObject())) {
                StringBuilder sb = new StringBuilder();
                sb.append("Para la inserción ha sido ");
                sb.append("necesario asignar una nueva ");
                sb.append("clave al registro:\n");
                sb.append(this.keyField.getObject());
                sb.append(" en lugar de ");
                sb.append(this.previousKey);
                sb.append("\n\n");
                sb.append("Revise los datos del formulario.");
                FormFrame window = this.getWindow();
                Dialogs.showMessage(window, window.getTitle(), sb.toString(), "Aceptar", Dialogs.INFORMATION);
              }
            }
            // Cleared so loadRecord and assignKey do not mistake it for a freshly assigned key.
            this.previousKey = null;
          }
          if (this.autoSearch) {
            this.searchRecords();
          }
        }
      }
      catch (AssertionError|Exception ex) {
        this.cancelWithError(ex);
      }
      finally {
        // Also runs after a successful commit; by then the transaction is already ended, so there
        // is nothing left to undo.
        this.rollbackChanges();
        waiting.hide();
      }
    };
  }

  public final void enableNew(boolean enabled) {
    // Blanks the form without touching the database, so no commit or rollback is involved.
    // commitSnapshot makes the blank state count as unchanged, so the next confirmClear or
    // confirmSave does not ask about it.
    this.newListener = !enabled ? null : (ActionListener)(e) -> {
      BusyIndicator waiting = new BusyIndicator(this.getContext());
      try {
        if (this.confirmClear()) {
          this.resetRecord();
          this.commitSnapshot();
          this.focusKeyField();
        }
      }
      catch (AssertionError|Exception ex) {
        this.handleError(ex);
      }
      finally {
        waiting.hide();
      }
    };
  }

  public final void enableDelete(boolean enabled) {
    // The delete listener restores the saved key, asks for confirmation, and then resets the form
    // to the saved values. bindParams sends savedData as the old values for DELETE, so the row
    // deleted is the one last loaded even if fields were edited.
    this.deleteListener = !enabled ? null : (e) -> {
      BusyIndicator waiting = new BusyIndicator(this.getContext());
      try {
        this.keyData.copyFrom(this.savedData);
        if (this.confirmDelete()) {
          this.getRecord().copyFrom(this.getSavedData());
          this.requestDelete();
          this.commitChanges();
          DataForm parent = this.getParentForm();
          // A cascading parent is re-synced to its current values so it does not report pending
          // changes after its child's delete.
          if (parent != null && parent.cascading) {
            parent.savedData.copyFrom(parent.formData);
          }
          // Blanks the form and puts the focus on it once the delete is committed.
          this.refreshAfterUndo();
          if (this.searchOnSave) {
            this.searchRecords();
          } else if (parent != null && parent.searchOnSave) {
            parent.searchRecords();
          }
        }
      }
      catch (AssertionError|Exception ex) {
        this.cancelWithError(ex);
      }
      finally {
        this.rollbackChanges();
        waiting.hide();
      }
    };
  }

  public final void enableUndo(boolean enabled) {
    // Restores the saved key, so edits to the key are dropped as well, and then reloads everything
    // from the database when the user agrees.
    this.undoListener = !enabled ? null : (e) -> {
      BusyIndicator waiting = new BusyIndicator(this.getContext());
      try {
        this.keyData.copyFrom(this.savedData);
        if (this.confirmUndo()) {
          this.searchRecords();
        }
      }
      catch (AssertionError|Exception ex) {
        this.handleError(ex);
      }
      finally {
        waiting.hide();
      }
    };
  }

  public final void enableRefresh(boolean enabled) {
    // Runs the beforeSave hook inside its own transaction without saving the record, then commits.
    this.refreshListener = !enabled ? null : (e) -> {
      try {
        this.beforeSave();
        this.commitChanges();
      }
      catch (AssertionError|Exception ex) {
        this.cancelWithError(ex);
      }
      finally {
        this.rollbackChanges();
      }
    };
  }

  /** Como enableNew: permite o no crear registros nuevos. */
  public final void setInsertable(boolean enabled) {
    this.enableNew(enabled);
  }

  /** Como addSameTable: búsqueda en la propia tabla desde cada campo nombrado. */
  public final void setSearchKey(String fields) {
    this.addSameTable(fields);
  }

  /** Como addSameTable: búsqueda en la propia tabla desde cada campo nombrado. */
  public final void addSearchColumn(String fields) {
    this.addSameTable(fields);
  }

  /** Como setParentTable: la ficha es hija de parentTab por su clave. */
  public final void setMaster(DataForm parentTab) {
    this.setParentTable(parentTab);
  }

  /** Como setParentTable: la ficha es hija de parentTab por las columnas dadas. */
  public final void setMaster(DataForm parentTab, String parentKeyColumnsList) {
    this.setParentTable(parentTab, parentKeyColumnsList);
  }

  /**
   * Stores the table and key used by updateCascade and turns on the search listener, which opens
   * the cascade dialog.
   */
  public final void setCascade(String parentTableName, DataRow parentKeyData) {
    this.cascadeTable = parentTableName;
    this.cascadeKeys = parentKeyData;
    this.enableSearch(true);
  }

  public final void enableSearch(boolean enabled) {
    // Opens the cascade dialog, then commits what it changed; errors roll back and are reported.
    this.searchListener = !enabled ? null : (e) -> {
      try {
        this.openSearch();
        this.commitChanges();
      }
      catch (AssertionError|Exception ex) {
        this.cancelWithError(ex);
      }
      finally {
        this.rollbackChanges();
      }
    };
  }

  public final void enableReset(boolean enabled) {
    // Runs the onReset hook inside its own transaction and commits it.
    this.resetListener = !enabled ? null : (e) -> {
      try {
        this.onReset();
        this.commitChanges();
      }
      catch (AssertionError|Exception ex) {
        this.cancelWithError(ex);
      }
      finally {
        this.rollbackChanges();
      }
    };
  }

  final ActionListener getSaveListener() {
    return this.saveListener;
  }

  final ActionListener getNewListener() {
    return this.newListener;
  }

  final ActionListener getDeleteListener() {
    return this.deleteListener;
  }

  final ActionListener getUndoListener() {
    return this.undoListener;
  }

  final ActionListener getRefreshListener() {
    return this.refreshListener;
  }

  final ActionListener getSearchListener() {
    return this.searchListener;
  }

  final ActionListener getResetListener() {
    return this.resetListener;
  }

  /**
   * Can run only once per form. It picks the numbered key cell, prepares the key controls,
   * registers a default and an enabled flag for every cell, attaches the key validators and builds
   * keyData. All of formData's cells must already exist, because savedData, fieldValues and
   * enabledControls are taken from its columns here.
   */
  public void setPrimaryKey(String keyColumns) {
    if (this.keyColumns != null) {
      throw new IllegalStateException("Clave primaria ya definida.");
    }
    ValueHolder field;
    String[] columns;
    this.keyColumns = TextUtil.split(keyColumns);
    // The numbered key is always the last key column. A visible field other than an IntegerField
    // cannot hold a generated number, so numbering is switched off for it.
    if (this.autoKey) {
      this.keyField = this.formData.getCellByName(this.keyColumns[this.keyColumns.length - 1]);
      if (this.keyField instanceof JComponent && !(this.keyField instanceof IntegerField)) {
        this.autoKey = false;
      }
      // a key with no field of its own (a line number) is numbered by the database on insert
      this.autoIncrement = !(this.keyField instanceof JComponent);
    }
    // The first snapshot has the same columns as formData; later copies only move values into it.
    this.savedData = this.formData.copy();
    // Key controls are forced enabled, integer keys reject negatives and text keys are
    // upper-cased.
    for (String column : columns = this.keyColumns) {
      field = this.formData.getCellByName(column);
      if (!(field instanceof JComponent)) continue;
      ((JComponent)field).setEnabled(true);
      if (field instanceof IntegerField) {
        ((IntegerField)field).setAllowNegative(false);
      }
      if (!(field instanceof ValidatedTextField)) continue;
      ((ValidatedTextField)field).setUpperCase(true);
    }
    // Every cell gets a null default unless one was already set, so restoreFieldValues clears each
    // cell when a record is prepared. Every component is also registered as enabled for
    // setEnabledAll.
    for (int i = 1; i <= this.formData.columnCount(); ++i) {
      field = this.formData.getCell(i);
      if (!this.fieldValues.containsKey(field)) {
        this.fieldValues.put(field, null);
      }
      if (!(field instanceof JComponent) || this.enabledControls.containsKey((JComponent)field)) continue;
      this.enabledControls.put((JComponent)field, true);
    }
    if (!this.sortKeyOnly) {
      // only the key column placed last in the form gets the "last key" validator
      int keyPos = 0;
      for (String column : columns = this.keyColumns) {
        int colPos = this.formData.requireColumnIndex(column);
        if (keyPos >= colPos) continue;
        keyPos = colPos;
      }
      for (String column : columns = this.keyColumns) {
        if (keyPos == this.formData.requireColumnIndex(column)) {
          this.setupField(column, true);
          continue;
        }
        this.setupField(column, false);
      }
    }
    // Built last, from formData's own cells, so writing a key value through keyData changes the
    // form field as well.
    this.keyData = new DataRow();
    for (String column : columns = this.keyColumns) {
      this.keyData.setColumn(column, this.formData.getCellByName(column));
    }
  }

  /**
   * When no primary key exists yet, the sort columns become the key, with numbering off. Only then
   * is sortKeyOnly set, which makes isKeyIncomplete skip the last column and linkParent demand
   * exactly one column more than the parent key.
   */
  public final void setSortKey(String keyColumns) {
    this.orderBy = keyColumns;
    if (this.keyColumns == null) {
      this.autoKey = false;
      this.sortKeyOnly = true;
      this.setPrimaryKey(keyColumns);
    }
  }

  /**
   * Must follow setPrimaryKey or setSortKey and can run only once. Each of the child's first key
   * columns is replaced, in formData, keyData and parentKeyData, by a holder that reads the
   * parent's cell, so the child's key follows the parent's current key without any copying.
   */
  private void linkParent(DataForm parentTab, String[] parentKeyColumns) {
    if (this.keyColumns == null) {
      throw new IllegalStateException("No se ha llamado a 'setClavePrimaria' o a 'setClaveOrdenacion' antes de 'setTablaPadre'");
    }
    if (this.parentForm != null) {
      throw new IllegalStateException("Tabla padre ya definida");
    }
    this.parentForm = parentTab;
    this.parentKeyColumns = parentKeyColumns;
    this.parentKeyData = new DataRow();
    for (int i = 0; i < parentKeyColumns.length; ++i) {
      // The child's column must not be a control, since its value now comes from the parent.
      if (this.formData.getCellByName(this.keyColumns[i]) instanceof JComponent) {
        throw new IllegalStateException("Las columnas de la clave de la tabla padre no deben ser subclases de JComponent en las tablas hijas.");
      }
      ValueHolder parentKeyField = parentTab.formData.getCellByName(parentKeyColumns[i])::getObject;
      this.formData.setCellByName(this.keyColumns[i], parentKeyField);
      this.keyData.setCellByName(this.keyColumns[i], parentKeyField);
      this.parentKeyData.setColumn(this.keyColumns[i], parentKeyField);
    }
    // Compares cell identity position by position: the k-th parent key cell has to be the k-th
    // cell of this form's key.
    for (int k = 1; k <= this.parentKeyColumns.length; ++k) {
      if (this.parentKeyData.getCell(k) == this.keyData.getCell(k)) continue;
      throw new IllegalStateException("Las columnas de la clave de la tabla padre deben ser las primeras columnas de la clave primaria, y además, tener el mismo orden.");
    }
    // Example: a parent key of two columns allows a sort key of exactly three, the last one being
    // the line number.
    if (this.sortKeyOnly && this.parentKeyColumns.length + 1 != this.keyColumns.length) {
      throw new IllegalStateException("La clave primaria de ordenación debe tener sólo una columna más (nº de línea) que la de la tabla padre");
    }
    if (parentTab.childForms == null) {
      parentTab.childForms = new ArrayList();
    }
    parentTab.childForms.add(this);
    ArrayList tabs = this.getWindow().getBlocks();
    // When the window holds only this parent and this child, in that order, a save in the parent
    // moves to the child through navigateAfterSave.
    if (tabs.size() == 2 && tabs.get(1) == this && tabs.get(0) == parentTab) {
      ((DataForm)tabs.get(0)).chainedForm = this;
    }
  }

  public final void setParentTable(DataForm parentTab, String parentKeyColumnsList) {
    this.linkParent(parentTab, TextUtil.split(parentKeyColumnsList));
  }

  public final void setParentTable(DataForm parentTab) {
    this.linkParent(parentTab, parentTab.getKeyColumns());
  }

  public final DataForm getChainedForm() {
    return this.chainedForm;
  }

  public final void setChainedForm(DataForm chainedForm) {
    this.chainedForm = chainedForm;
  }

  protected final JComponent getMainComponent() {
    return this.mainComponent;
  }

  /**
   * Switching forms is refused while the current form is new or its key is incomplete, and also
   * when the user declines to save pending changes. As with save, the focused field is validated
   * first, so a key typed there is looked up and not taken for a change to the record shown.
   */
  protected void activate() {
    try {
      FormFrame window = this.getWindow();
      DataForm currentTab = window.getCurrentTable();
      if (!currentTab.canLeaveFocus() || currentTab.isKeyIncomplete() || currentTab.newRecord) {
        return;
      }
      if (currentTab.hasPendingChanges()) {
        if (!currentTab.confirmSave()) {
          return;
        }
        currentTab.save();
        currentTab.commitChanges();
      }
      window.setCurrentTable(this);
    }
    catch (Exception ex) {
      // A failure rolls back before it is reported, and the current form stays selected.
      this.cancelWithError(ex);
    }
  }

  /**
   * The first control bound becomes the main component. Both the double-click and the Enter key
   * listeners get the same target control.
   */
  protected final void bindMouseKey(JComponent field, JComponent doubleClickField) {
    if (this.mainComponent == null) {
      this.mainComponent = field;
    }
    if (field instanceof Configurable && !(field instanceof TabbedPane)) {
      ((Configurable)field).setOptional(false);
    }
    field.addMouseListener(new DoubleClickListener(this, field, doubleClickField));
    field.addKeyListener(new EnterActionListener(this, field, doubleClickField));
  }

  /**
   * Can run only once, after all relations and joins are registered. It builds queryColumns, with
   * formData's columns under their own names and relation and join columns under "Ci." and "Pi."
   * aliases, and the FROM and join text used by loadRecord. querySource maps each cell, by
   * identity, to the name it has in the query.
   */
  protected void buildQuery() {
    if (this.queryColumns != null) {
      throw new IllegalStateException();
    }
    ValueHolder cell;
    IdentityHashMap<ValueHolder, String> querySource = new IdentityHashMap<ValueHolder, String>();
    this.queryColumns = new DataRow();
    for (int i = 1; i <= this.formData.columnCount(); ++i) {
      String columnName = this.formData.getColumnName(i);
      cell = this.formData.getCell(i);
      this.queryColumns.setColumn(columnName, cell);
      querySource.put(cell, columnName);
    }
    StringBuilder joinClause = new StringBuilder();
    StringBuilder fromClause = new StringBuilder(this.tableName);
    if (this.relations != null) {
      for (int i = 0; i < this.relations.size(); ++i) {
        String columnName;
        boolean joined = false;
        FieldBlock binding = this.relations.get(i);
        // A relation with no output columns adds nothing to the form's query.
        if (binding.columns.length == 0) continue;
        for (int j = 1; j <= binding.row.columnCount(); ++j) {
          // Columns with a dot (char 46) in their name, wrapped cells and FieldValues (filled only
          // when the key is picked) are left out of the join.
          if ((columnName = binding.row.getColumnName(j)).indexOf(46) > 0 || binding.row.isInstanceAt(j, WrappedValue.class) || binding.row.isInstanceAt(j, lib.util.FieldValue.class)) continue;
          cell = binding.row.getCell(j);
          boolean first = !querySource.containsKey(cell);
          String alias = "C" + i + "." + columnName;
          // A cell not yet known is an output column. It is added only after the relation has
          // matched a key, so output columns listed before any key column in the row are left out.
          // Example: row (CUENTA, NOMBRE) with CUENTA already in the form gives
          // "CUENTA*=C0.CUENTA" and the extra column "C0.NOMBRE"; for (NOMBRE, CUENTA), NOMBRE
          // would be skipped.
          if (first) {
            if (!joined) continue;
            this.queryColumns.setColumn(alias, cell);
            querySource.put(cell, alias);
            continue;
          }
          // A cell already known is a join key, so it is written as a condition joining the known
          // name to the relation's alias.
          joined = true;
          if (joinClause.length() > 0) {
            joinClause.append(" AND ");
          }
          joinClause.append(querySource.get(cell));
          joinClause.append("*=");
          joinClause.append(alias);
        }
        // Only relations that matched at least one key are added to the FROM list, as "table text"
        // followed by the alias "Ci".
        if (!joined) continue;
        fromClause.append(",");
        fromClause.append(binding.condition);
        fromClause.append(" C");
        fromClause.append(i);
      }
    }
    if (this.joins != null) {
      // Each join, registered with addJoin, adds its non-wrapped columns as "Pi.col" and one
      // call-like FROM item built by joinClause. Because querySource already holds the relation
      // aliases, a join's key can come from a relation column.
      for (int i = 0; i < this.joins.size(); ++i) {
        String alias;
        KeyBinding binding = this.joins.get(i);
        for (String col : binding.columns) {
          if (binding.row.isInstanceByName(col, WrappedValue.class)) continue;
          cell = binding.row.getCellByName(col);
          alias = "P" + i + "." + col;
          this.queryColumns.setColumn(alias, cell);
          querySource.put(cell, alias);
        }
        fromClause.append(",");
        fromClause.append(this.joinClause(binding, i, querySource));
      }
    }
    if (joinClause.length() > 0) {
      this.whereClause = joinClause.toString();
    }
    // selectList holds the FROM text, and whereClause holds only the join conditions.
    this.selectList = fromClause.toString();
    this.buildRelationQueries();
    this.updateBindings();
    // An auto-numbered form whose key is already complete starts in new-record state.
    this.setNewRecordState(this.autoKey && !this.isKeyIncomplete());
    if (this instanceof TableBasedForm) {
      this.registerQueryColumns();
    }
  }

  /**
   * The relations are rewritten first so that buildJoinedQuery works on the rows and FROM text
   * they already carry; the join pass is skipped entirely when no joins are registered.
   */
  private void buildRelationQueries() {
    if (this.relations != null) {
      int i;
      for (i = 0; i < this.relations.size(); ++i) {
        this.buildChildQuery(i);
      }
      if (this.joins != null) {
        for (i = 0; i < this.relations.size(); ++i) {
          this.buildJoinedQuery(i);
        }
      }
    }
  }

  private void updateBindings() {
    // Each search task's table text is cut to its first comma, keeping the comma, or gets one
    // added. Example: "CUENTAS" becomes "CUENTAS,", so it cannot match a longer table name such as
    // "CUENTASX".
    for (SearchTask binding : this.bindings) {
      String child = binding.getValue();
      int comma = child.indexOf(44);
      child = comma > 0 ? child.substring(0, comma + 1) : child + ",";
      boolean isThis = binding.getValues() == this.formData && child.startsWith(this.tableName + ",");
      // A search on this form's own row and table gets the full FROM text, all query columns and
      // the WHERE text.
      if (isThis) {
        binding.setValue(this.selectList);
        binding.mergeValues(this.queryColumns);
        binding.setHint(this.buildWhere());
        continue;
      }
      // Other searches without key values take the text and columns of a matching relation. The
      // loop does not stop at the first match, so the last matching relation wins.
      if (this.relations == null || binding.keyValues != null) continue;
      for (FieldBlock def : this.relations) {
        if (!this.matchesBinding(def, binding, child)) continue;
        binding.setValue(def.condition);
        binding.mergeValues(def.row);
        binding.setHint(def.label);
        binding.setParameters(def.dependents);
        binding.setTooltip(null);
      }
    }
  }

  /**
   * Matches when the relation's table text starts with the search's table prefix and the key
   * counts agree. Each selected key name must also be the very cell the relation uses as that key.
   * Relation columns missing from the search row are ignored, but a column present with a
   * different cell rejects the match.
   */
  private boolean matchesBinding(FieldBlock def, SearchTask binding, String child) {
    if (!(def.condition + ",").startsWith(child)) {
      return false;
    }
    if (def.keyColumns.length != binding.session.getSelectedValues().length) {
      return false;
    }
    DataRow row = binding.getValues();
    for (int i = 0; i < def.keyColumns.length; ++i) {
      if (row.getCellByName(binding.session.getSelectedValues()[i]) == def.row.getCellByName(def.keyColumns[i])) continue;
      return false;
    }
    for (String col : def.columns) {
      int ix = row.columnIndex(col);
      if (ix <= 0 || row.getCell(ix) == def.row.getCellByName(col)) continue;
      return false;
    }
    return true;
  }

  /**
   * Registers every query column with the grid, then one grid relation per relation whose keys all
   * map to query columns. sc collects query names and sf collects relation key names, in matching
   * order.
   */
  private void registerQueryColumns() {
    DataGrid dataGrid = ((TableBasedForm)this).getGrid();
    Map<ValueHolder, String> columnNames = new IdentityHashMap<ValueHolder, String>();
    int n = this.queryColumns.columnCount();
    for (int i = 1; i <= n; ++i) {
      String name = this.queryColumns.getColumnName(i);
      columnNames.put(this.queryColumns.getCell(i), name);
      dataGrid.addField(name);
    }
    StringBuilder sc = new StringBuilder();
    StringBuilder sf = new StringBuilder();
    if (this.relations != null) {
      for (int i = 0; i < this.relations.size(); ++i) {
        boolean mapped = true;
        FieldBlock binding = this.relations.get(i);
        sc.setLength(0);
        sf.setLength(0);
        for (String col : binding.keyColumns) {
          String name = columnNames.get(binding.row.getCellByName(col));
          // a constant key (such as the account level) is no column of the query: the join leaves it out
          if (name == null && binding.row.getCellByName(col) instanceof ConstantValue) continue;
          // Any other unmapped key means the grid cannot join this relation, so it is skipped.
          if (name == null) {
            mapped = false;
            break;
          }
          if (sc.length() > 0) {
            sc.append(',');
            sf.append(',');
          }
          sc.append(name);
          sf.append(col);
        }
        if (!mapped || sc.length() == 0) continue;
        // By now the condition holds the FROM text written by buildChildQuery, so cutting it at
        // the first comma leaves the relation's own table, aliased "Ci".
        String condition = binding.condition;
        int comma = condition.indexOf(44);
        if (comma > 0) {
          condition = condition.substring(0, comma);
        }
        dataGrid.addRelation(sc.toString(), sf.toString(), condition + " C" + i);
      }
    }
    if (this.joins != null) {
      for (int i = 0; i < this.joins.size(); ++i) {
        KeyBinding join = this.joins.get(i);
        dataGrid.addFieldName(this.joinClause(join, i, columnNames));
      }
    }
    dataGrid.initColumns();
  }

  /**
   * True only when the control is registered as enabled and the whole form is enabled; an
   * unregistered control gives false.
   */
  public final boolean isEnabledFor(JComponent comp) {
    Boolean enabled = this.enabledControls.get(comp);
    return enabled != null && enabled.booleanValue() && this.enabled;
  }

  /**
   * The stored flag is the control's own setting. The shown state also needs the form flag, so
   * setEnabledAll(true) later re-enables only controls whose flag is true.
   */
  public final void setEnabledFor(JComponent comp, boolean enabled) {
    this.enabledControls.put(comp, enabled);
    comp.setEnabled(enabled && this.enabled);
  }

  /**
   * Keeps each control's own flag, so switching the whole form back on restores the previous mix
   * of enabled and disabled controls.
   */
  public void setEnabledAll(boolean enabled) {
    this.enabled = enabled;
    for (Map.Entry<JComponent, Boolean> comp : this.enabledControls.entrySet()) {
      comp.getKey().setEnabled(enabled && comp.getValue().booleanValue());
    }
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final ApplicationWindow getContext() {
    FormFrame window = this.getWindow();
    // Null when the form has no window.
    return window == null ? null : window.getMainWindow();
  }

  public final DataForm getParentForm() {
    return this.parentForm;
  }

  @Override
  public final String toString() {
    return "Frm_" + this.tableName;
  }

  /**
   * The commit runs through executeQuery, so it goes through the context's logTo like every other
   * database step. With no connection it does nothing.
   */
  public final void commitChanges() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (this.getConnection() != null) {
      this.executeQuery(() -> {
        try {
          System.out.println("Confirmando...");
          this.getConnection().commit();
        }
        catch (Throwable ex) {
          throw sneakyThrow(ex);
        }
      });
    }
  }

  /**
   * Errors are swallowed so the method can run in finally blocks without hiding the error that is
   * already being reported.
   */
  public final void rollbackChanges() {
    try {
      this.executeQuery(this.getConnection()::rollback);
    }
    catch (AssertionError|Exception ex) {
      // a failed rollback is ignored
    }
  }

  /**
   * The rollback happens before the error is shown, so the transaction is already undone when the
   * user sees the message.
   */
  private void cancelWithError(Throwable e) {
    System.out.println("Cancelando...");
    this.rollbackChanges();
    this.handleError(e);
  }

  /**
   * Lookups are refreshed, then the relation queries and field tasks run, where a
   * RequiredFieldException stops everything before anything is written. Then the after-save and
   * after-delete tasks run, and the record is inserted or updated. Lookups are refreshed again
   * because the procedure can return changed values. When anything changed, the snapshot is
   * updated and the children reload, since their key cells read this form's key.
   */
  public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    this.executeQuery(() -> {
      System.out.println("Guardando...");
      this.refreshRelations();
      this.runPreSaveTasks();
      this.runAllTasks();
      this.persist();
      this.refreshRelations();
      if (this.newRecord || !this.savedData.equals(this.formData)) {
        this.savedData.copyFrom(this.formData);
        this.reloadChildren();
      }
      this.setNewRecordState(false);
    });
  }

  /**
   * A chained form takes over after a save. Otherwise, a reset requested by persist clears the
   * form for the next entry before the focus moves.
   */
  public void navigateAfterSave(boolean newRecord) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    if (this.chainedForm != null) {
      this.getWindow().setCurrentTable(this.chainedForm);
    } else {
      if (this.pendingReset) {
        this.pendingReset = false;
        this.previousKey = null;
        this.resetRecord();
      }
      this.focusKeyField();
    }
  }

  @Override
  public void resetRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    this.executeQuery(() -> {
      this.prepareRecord();
      if (this.newRecord) {
        this.runAllTasks();
        this.refreshRelations();
        this.setNewRecordState(!this.isKeyIncomplete());
        // A new record has no lines: the child grids are reloaded so they show none.
        this.reloadChildren();
      } else {
        this.refreshFromDb();
      }
    });
    if (!this.isKeyIncomplete() && !this.newRecord) {
      this.afterLoad();
    }
    // Every enabled tabbed pane goes back to its first tab once the current events have been
    // handled.
    for (Map.Entry<JComponent, Boolean> comp : this.enabledControls.entrySet()) {
      JComponent control = comp.getKey();
      if (!(control instanceof TabbedPane) || !comp.getValue().booleanValue()) continue;
      TabbedPane tabs = (TabbedPane)control;
      EventQueue.invokeLater(() -> tabs.setSelectedIndex(0));
    }
  }

  /**
   * The after-save and after-delete tasks run inside the same database step as the delete.
   */
  public void requestDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    this.executeQuery(() -> {
      System.out.println("Borrando...");
      this.deleteRecord();
      this.runAllTasks();
    });
  }

  public void refreshAfterUndo() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // Drops any reset left pending by persist, because resetRecord is about to blank the form
    // anyway.
    this.pendingReset = false;
    this.resetRecord();
    this.focusKeyField();
  }

  /**
   * Walks formData in column order and returns null when no control is enabled.
   */
  public JComponent firstEnabledField() {
    for (int i = 1; i <= this.formData.columnCount(); ++i) {
      if (!this.formData.isInstanceAt(i, JComponent.class)) continue;
      JComponent field = (JComponent)this.formData.getCell(i);
      if (!field.isEnabled()) continue;
      return field;
    }
    return null;
  }

  public void focusKeyField() {
    JComponent focus = null;
    // An auto-numbered key field gets the focus only when the key is complete and the field is
    // enabled.
    if (this.autoKey && !this.isKeyIncomplete() && this.keyField instanceof JComponent && ((JComponent)((Object)this.keyField)).isEnabled()) {
      focus = (JComponent)((Object)this.keyField);
    }
    if (focus == null) {
      focus = this.firstEnabledField();
    }
    SwingStyle.requestFocusAfter(2, focus);
  }

  /**
   * Takes the key from a chosen record and puts only the key into the form and the snapshot, then
   * reloadAll fetches the rest. A null record does nothing.
   */
  public void applyRecord(DataRow record) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    if (record != null) {
      this.restoreFieldValues();
      this.keyData.copyFrom(record);
      this.formData.copyFrom(this.keyData);
      this.savedData.copyFrom(this.keyData);
      this.setNewRecordState(false);
      this.reloadAll();
    }
  }

  /**
   * A pending reset blanks this form, and its children through prepareRecord. Otherwise each child
   * is prepared inside one database step.
   */
  public void refreshChildren() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    if (this.pendingReset) {
      this.pendingReset = false;
      this.resetRecord();
    } else if (this.childForms != null) {
      this.executeQuery(() -> {
        for (DataForm tab : this.childForms) {
          tab.prepareRecord();
        }
      });
    }
    this.focusKeyField();
  }

  /**
   * Returns true without asking for a new record, when nothing changed, or when dirtyCheck is off;
   * it is false only when the user answers No.
   */
  public boolean confirmSave() throws IOException, SQLException {
    return this.newRecord || !this.hasPendingChanges() || !this.dirtyCheck || Dialogs.confirm(this.getContext(), this.getFullName(), "Ha realizado cambios en los datos.\n¿Desea guardar estos cambios?", "Sí", "No", Dialogs.QUESTION);
  }

  public boolean confirmUndo() {
    return !this.hasPendingChanges() || Dialogs.confirm(this.getContext(), this.getFullName(), "¿Desea deshacer los cambios?", "Sí", "No", Dialogs.QUESTION);
  }

  public boolean confirmClear() {
    return !this.hasPendingChanges() || Dialogs.confirm(this.getContext(), this.getFullName(), "Ha realizado cambios en los datos.\n¿Desea limpiar de todas formas?", "Sí", "No", Dialogs.QUESTION);
  }

  public boolean confirmDelete() {
    return Dialogs.confirm(this.getContext(), this.getFullName(), "¿Desea borrar el registro actual?", "Sí", "No", Dialogs.QUESTION);
  }

  public boolean isAllowed() {
    return true;
  }

  public void afterLoad() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
  }

  public void onStateChanged(boolean newState) {
  }

  /**
   * Turning editing off also clears the new-record flag; the title is rebuilt either way.
   */
  private void setButtonsEnabled(boolean editing) {
    this.screen.save.setEnabled(editing);
    if (!editing) {
      this.newRecord = false;
    }
    FormFrame window = this.getWindow();
    window.setTitle(this.buildTitle());
  }

  /**
   * Compares each key column of the form with the snapshot, treating two nulls as equal. Example:
   * (1, 15) against a saved (1, null) counts as changed.
   */
  private boolean isKeyChanged() {
    for (String key : this.keyColumns) {
      Object newKey = this.formData.getValueByName(key);
      Object oldKey = this.savedData.getValueByName(key);
      if (newKey == null && oldKey == null || newKey != null && oldKey != null && newKey.equals(oldKey)) continue;
      return true;
    }
    return false;
  }

  /**
   * Copies each relation's current row into its work row.
   */
  public final void refreshDetails() {
    if (this.relations != null) {
      for (FieldBlock def : this.relations) {
        def.workRow.copyFrom(def.row);
      }
    }
  }

  @Override
  public final void refreshLookups() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.executeQuery(() -> {
      System.out.println("Buscando...");
      this.refreshRelations();
    });
  }

  /**
   * The flag makes a nested call made while the loop runs return at once; finally clears it even
   * when a load throws.
   */
  public final void refreshRelations() {
    if (this.relations != null && !this.refreshing) {
      try {
        this.refreshing = true;
        for (FieldBlock relation : this.relations) {
          relation.tryLoad();
        }
      }
      finally {
        this.refreshing = false;
      }
    }
  }

  /**
   * Inserts or updates, then decides whether the form is cleared after saving. That is read after
   * the call, since readResult can change newRecord. Detail work rows are synced to the values
   * just sent.
   */
  public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (this.newRecord) {
      this.insert();
    } else {
      this.update();
    }
    this.pendingReset = this.isModified() || this.newRecord && this.isKeepAfterSave();
    if (this.detailDefs != null) {
      for (DetailFieldBlock def : this.detailDefs.values()) {
        def.workRow.copyFrom(def.row);
      }
    }
  }

  public void insert() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.executeAction("INSERT");
  }

  public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.executeAction("UPDATE");
  }

  /**
   * A key remembered from a delete is put back once. Otherwise, if any key column before the last
   * is empty, the numbered key is cleared, and if none is empty, the next number is fetched.
   * Example: with key (EJERCICIO, ASIENTO) and EJERCICIO empty, ASIENTO is cleared.
   */
  private void assignKey() {
    if (this.pendingKeyRestore) {
      this.pendingKeyRestore = false;
      this.keyField.setObject(this.previousKey);
      return;
    }
    boolean emptyKey = false;
    int i = 1;
    // keyData positions start at 1, so this loop checks every key column except the last.
    while (i < this.keyColumns.length) {
      if (this.keyData.getValue(i) == null) {
        emptyKey = true;
        break;
      }
      ++i;
    }
    if (emptyKey) {
      this.keyField.setObject(null);
    } else {
      Integer cod;
      this.previousKey = cod = this.nextAutoKey();
      this.keyField.setObject(cod);
    }
  }

  /**
   * Sends the table, the key schema and the values of every key column but the last to
   * GET_COLAUTO, then returns the first column of the first result row. Example: for key (A, B,
   * C), the array holds A and B.
   */
  protected Integer nextAutoKey() {
    XArray currentKeys = new XArray();
    int i = 1;
    while (i < this.keyColumns.length) {
      currentKeys.add(this.keyData.getValue(i));
      ++i;
    }
    try (PreparedStatement call = this.getConnection().prepareStatement("CALL GET_COLAUTO (FALSE,?,?,?)");){
      int p = 1;
      call.setObject(p++, this.tableName);
      call.setObject(p++, this.keyData.schemaKey());
      call.setObject(p++, currentKeys);
      ResultSet rs = call.executeQuery();
      rs.next();
      return (Integer)rs.getObject(1);
    }
    catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Each cell with a registered default is reset. An ignored cell keeps its value when it holds
   * one, and is filled from its default when it is empty.
   */
  private void restoreFieldValues() {
    for (ValueHolder cell : this.fieldValues.keySet()) {
      if (cell.getObject() != null && this.ignoredFields.contains(cell)) continue;
      this.loadField(cell);
    }
  }

  /**
   * Only the form currently shown assigns a key number. A numbered key cell that is not a control
   * gets Integer.MAX_VALUE, so the key counts as complete. The snapshot is taken afterwards, so
   * the blank form has no pending changes, and each child is prepared in turn.
   */
  public void prepareRecord() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.restoreFieldValues();
    if (this.autoKey && this.getWindow().getCurrentTable() == this) {
      if (this.keyField instanceof JComponent) {
        this.assignKey();
      } else {
        this.keyField.setObject(Integer.MAX_VALUE);
      }
    }
    if (this.autoKey && !this.isKeyIncomplete()) {
      this.newRecord = true;
    }
    this.savedData.copyFrom(this.formData);
    this.refreshRelations();
    if (this.childForms != null) {
      for (DataForm child : this.childForms) {
        child.prepareChild();
        child.runAllTasks();
      }
    }
  }

  public void prepareChild() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.prepareRecord();
  }

  public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.executeAction("DELETE");
  }

  /**
   * One extra placeholder per detail table. Example: two detail tables give "CALL FRM_TABLE
   * (?,?,?,?)" with the default procedure name.
   */
  private PreparedStatement createCallStatement() throws SQLException {
    StringBuilder sbSQL = new StringBuilder();
    sbSQL.append("CALL " + this.procedureName + " (?,?");
    if (this.detailDefs != null) {
      for (int i = 0; i < this.detailDefs.size(); ++i) {
        sbSQL.append(",?");
      }
    }
    sbSQL.append(')');
    return this.getConnection().prepareStatement(sbSQL.toString());
  }

  /**
   * Only the first result row is read.
   */
  private void executeAction(String action) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    try (PreparedStatement call = this.createCallStatement();){
      this.bindParams(call, action);
      ResultSet rs = call.executeQuery();
      if (rs.next()) {
        this.readResult(rs, action);
      }
    }
    catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Parameter 1 is the action and parameter 2 is an array that is bound first and filled
   * afterwards. The array holds the table, schema keys, autoKey, orderBy, new and old values,
   * cascading, extra data and, when the parent cascades, the parent's data. Each detail table adds
   * one more array with its own new and old values.
   */
  private void bindParams(PreparedStatement call, String action) throws SQLException {
    XArray params = new XArray();
    int p = 1;
    call.setObject(p++, action);
    call.setObject(p++, params);
    params.add(this.tableName);
    params.add(this.formData.schemaKey());
    params.add(this.keyData.schemaKey());
    params.add(this.autoKey);
    params.add(this.orderBy);
    if (action.equals("INSERT")) {
      XArray formValues = this.formData.getValueList();
      // The list is 0-based and the column index 1-based. Example: an auto column third in the
      // form sets entry 2 to null, so the database numbers the row.
      if (this.autoKey && this.autoIncrement) {
        String autoCol = this.keyColumns[this.keyColumns.length - 1];
        formValues.set(this.formData.requireColumnIndex(autoCol) - 1, null);
      }
      params.add(formValues);
      params.add(null);
    } else if (action.equals("UPDATE")) {
      params.add(this.formData.getValueList());
      params.add(this.savedData.getValueList());
    } else {
      assert (action.equals("DELETE"));
      params.add(null);
      params.add(this.savedData.getValueList());
    }
    params.add(this.cascading);
    params.add(this.extraData);
    // Extra data goes with one call only.
    this.extraData = null;
    DataForm masterTab = this.getParentForm();
    if (masterTab != null && masterTab.cascading) {
      params.add(masterTab.tableName);
      params.add(masterTab.formData.schemaKey());
      params.add(masterTab.keyData.schemaKey());
      params.add(masterTab.formData.getValueList());
    }
    if (this.detailDefs != null) {
      for (DetailFieldBlock detail : this.detailDefs.values()) {
        XArray dv = new XArray();
        call.setObject(p++, dv);
        dv.add(detail.condition);
        dv.add(detail.row.schemaKey());
        dv.add(detail.name);
        dv.add(false);
        dv.add(null);
        if (action.equals("INSERT")) {
          dv.add(detail.row.getValueList());
          dv.add(null);
        } else if (action.equals("UPDATE")) {
          dv.add(detail.row.getValueList());
          dv.add(detail.workRow.getValueList());
        } else {
          assert (action.equals("DELETE"));
          dv.add(null);
          dv.add(detail.workRow.getValueList());
        }
        dv.add(this.cascading);
      }
    }
  }

  /**
   * Inserts and updates read the stored row back into the form, including any key the procedure
   * assigned. After an auto-numbered delete, the deleted key is kept so assignKey can put it back.
   * When FRM_CAMBIOS_AJENOS is true, the parent, or this form when there is none, is reloaded from
   * the database.
   */
  protected void readResult(ResultSet rs, String action) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    if (action.equals("INSERT") || action.equals("UPDATE")) {
      this.formData.loadFromResultSet(rs);
    } else {
      assert (action.equals("DELETE"));
      if (this.autoKey) {
        int autoKeyIdx = this.keyColumns.length - 1;
        this.previousKey = rs.getObject(this.keyColumns[autoKeyIdx]);
        this.pendingKeyRestore = true;
      }
    }
    if (rs.getBoolean("FRM_CAMBIOS_AJENOS")) {
      DataForm parent = this.getParentForm();
      if (parent != null) {
        parent.refreshFromDb();
      } else {
        this.refreshFromDb();
      }
      this.newRecord = action.equals("INSERT");
    }
  }

  public void refreshFromDb() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.loadRecord();
    this.runAfterSaveTasks();
  }

  /**
   * A child hands the search to its parent, so the whole chain reloads from the top. A grid form
   * reloads its grid and blanks the form when the grid stays empty. Any other form reloads its
   * record and is reset if it turns out to be new.
   */
  public void searchRecords() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    if (this.getParentForm() != null) {
      this.getParentForm().searchRecords();
      return;
    }
    if (this instanceof TableBasedForm) {
      TableBasedForm table = (TableBasedForm)this;
      DataGrid dataGrid = table.getGrid();
      if (dataGrid.hasRows()) {
        dataGrid.reloadDefault();
      } else {
        dataGrid.reloadSortedBy(table.getFilterValues());
      }
      if (dataGrid.hasRows()) {
        dataGrid.focusCurrent();
      } else {
        this.resetRecord();
      }
    } else {
      this.executeQuery(() -> {
        System.out.println("Buscando...");
        this.refreshFromDb();
        if (this.newRecord && this.childForms != null) {
          for (DataForm child : this.childForms) {
            child.prepareChild();
            child.runAllTasks();
          }
        }
      });
      if (this.newRecord) {
        this.resetRecord();
      } else {
        this.afterLoad();
      }
    }
  }

  public void beforeSave() throws IOException, SQLException {
  }

  public void openSearch() throws SQLException {
    if (this.cascadeDialog == null) {
      this.cascadeDialog = new CascadeDialog(this);
    }
    this.cascadeDialog.open();
  }

  /**
   * Editable columns are both set and matched, and all other columns are only matched. Example:
   * EMPRESA fixed and CODIGO editable give "UPDATE CASCADE T SET CODIGO=? WHERE EMPRESA=? AND
   * CODIGO=?", bound to the new CODIGO, EMPRESA, and the old CODIGO from keyData. The form and its
   * snapshot then take the new values.
   */
  public void updateCascade(DataRow values) {
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE CASCADE ");
      sb.append(this.cascadeTable);
      int length = sb.length();
      // editable columns are the new values, every column is part of the condition
      for (int i = 1; i <= values.columnCount(); ++i) {
        if (values.isInstanceAt(i, JComponent.class)) {
          // The first editable column opens the SET clause; later ones are separated by commas.
          sb.append(sb.length() == length ? " SET " : ",");
          sb.append(values.getColumnName(i) + "=?");
        }
      }
      for (int i = 1; i <= values.columnCount(); ++i) {
        sb.append(i == 1 ? " WHERE " : " AND ");
        sb.append(values.getColumnName(i) + "=?");
      }
      try (PreparedStatement update = this.getConnection().prepareStatement(sb.toString());){
        int p = 1;
        for (int i = 1; i <= values.columnCount(); ++i) {
          if (values.isInstanceAt(i, JComponent.class)) {
            update.setObject(p++, values.getValue(i));
          }
        }
        for (int i = 1; i <= values.columnCount(); ++i) {
          if (values.isInstanceAt(i, JComponent.class)) {
            update.setObject(p++, this.keyData.getValueByName(values.getColumnName(i)));
          } else {
            update.setObject(p++, values.getValue(i));
          }
        }
        update.executeUpdate();
      }
      this.formData.copyFrom(values);
      this.savedData.copyFrom(values);
    }
    catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  public void onReset() {
  }

  /**
   * An incomplete key just blanks the form. A record that is missing or left without a complete
   * key is reset with numbering off and every key cell ignored, so the typed key stays in place.
   * Only the cells added here are released afterwards.
   */
  public void reloadAll() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    if (this.isKeyIncomplete()) {
      this.resetRecord();
    } else {
      this.executeQuery(() -> {
        System.out.println("Buscando...");
        this.loadRecord();
        this.runAfterSaveTasks();
      });
      if (this.newRecord || this.isKeyIncomplete()) {
        boolean autoKey = this.autoKey;
        int keyCount = this.keyData.columnCount();
        ArrayList<ValueHolder> ignoredFields = new ArrayList<ValueHolder>(keyCount);
        try {
          for (int i = 1; i <= keyCount; ++i) {
            ValueHolder cell = this.keyData.getCell(i);
            if (!this.ignoredFields.add(cell)) continue;
            ignoredFields.add(cell);
          }
          this.autoKey = false;
          this.resetRecord();
        }
        finally {
          this.autoKey = autoKey;
          for (ValueHolder cell : ignoredFields) {
            this.ignoredFields.remove(cell);
          }
        }
      } else {
        this.afterLoad();
      }
    }
  }

  private void reloadChildren() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (this.childForms != null) {
      for (DataForm child : this.childForms) {
        child.reloadChild();
      }
    }
  }

  /**
   * Children reload their own record when the parent's key changes; subclasses can override this.
   */
  protected void reloadChild() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.loadRecord();
    this.runAfterSaveTasks();
  }

  /**
   * With an incomplete key, only the buttons are disabled and the lookups refreshed. A grid form
   * whose current grid row already has this key takes its values from the row without a query. A
   * new auto-numbered record still holding the number assignKey gave it is only snapshotted.
   * Otherwise the record is queried: when it is found it is shown, when it is missing it either
   * becomes new or raises "not found".
   */
  public void loadRecord() throws RequiredFieldException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    try {
      boolean current = this.getWindow().getCurrentTable() == this;
      if (this.isKeyIncomplete()) {
        if (current) {
          this.setButtonsEnabled(false);
          this.screen.delete.setEnabled(false);
          this.screen.changePassword.setEnabled(false);
        }
        this.refreshRelations();
        return;
      }
      if (this instanceof TableBasedForm && !this.isKeyChanged()) {
        DataGrid dataGrid = ((TableBasedForm)this).getGrid();
        DataRow row = dataGrid.getCurrentRow();
        if (row != null && this.keyData.sameValuesFor(row, this.keyColumns)) {
          // queryColumns shares formData's cells, so this fills the form from the grid row.
          this.queryColumns.copyFrom(row);
          this.savedData.copyFrom(this.formData);
          this.refreshDetails();
          this.reloadChildren();
          this.setNewRecordState(false);
          return;
        }
      }
      // A reference comparison: it holds while the field still returns the exact object assignKey
      // stored.
      if (this.autoKey && this.newRecord && this.previousKey == this.keyField.getObject()) {
        this.savedData.copyFrom(this.formData);
        this.refreshRelations();
        return;
      }
      this.previousKey = null;
      if (current) {
        this.setButtonsEnabled(this.saveListener != null);
        this.screen.delete.setEnabled(this.deleteListener != null);
        this.screen.changePassword.setEnabled(this.searchListener != null);
      }
      if (QueryUtil.loadRecord(this.getConnection(), this.selectList, this.keyColumns, this.queryColumns, this.buildWhere())) {
        this.savedData.copyFrom(this.formData);
        this.refreshDetails();
        this.reloadChildren();
        this.setNewRecordState(false);
      } else if (this.requireExisting) {
        this.setNewRecordState(true);
        this.savedData.copyFrom(this.keyData);
      } else {
        this.setButtonsEnabled(false);
        this.screen.delete.setEnabled(false);
        this.screen.changePassword.setEnabled(false);
        // The last key column is blanked in the snapshot before the error is thrown.
        this.savedData.setValueByName(this.keyColumns[this.keyColumns.length - 1], null);
        throw new SQLException("No se ha encontrado el registro.");
      }
    }
    catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Example: whereClause "A*=C0.A" with extraFilter "X>0" gives "A*=C0.A AND (X>0)"; with neither
   * it returns null.
   */
  private String buildWhere() {
    StringBuilder sb = new StringBuilder();
    if (this.whereClause != null) {
      sb.append(this.whereClause);
    }
    if (this.extraFilter != null) {
      if (this.whereClause != null) {
        sb.append(" AND ");
      }
      sb.append("(" + this.extraFilter + ")");
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  /**
   * Only the three validated field types get the validator; any other cell is left without one.
   */
  private void setupField(String name, boolean required) {
    ValueHolder cell = this.formData.getCellByName(name);
    Function<Boolean, Boolean> validator = this.createValidator(name);
    if (this.autoKey && !required) {
      this.ignoredFields.add(cell);
    }
    if (cell instanceof ValidatedTextField) {
      ((ValidatedTextField)cell).addValidator(validator);
    } else if (cell instanceof ObjectComboBox) {
      ((ObjectComboBox)cell).addValidator(validator);
    } else if (cell instanceof OptionGroup) {
      ((OptionGroup)cell).addValidator(validator);
    }
  }

  /**
   * When the key differs from the snapshot and the window is not iconified, the form moves to the
   * changed key. On an error it reports and fails only when showWarning is true, and otherwise it
   * accepts the value.
   */
  private Function<Boolean, Boolean> createValidator(String colName) {
    return showWarning -> {
      try {
        if (this.isKeyChanged() && !this.getWindow().isIcon()) {
          this.moveToNextRow(this.keyData.getCellByName(colName));
        }
        return true;
      }
      catch (AssertionError|Exception ex) {
        if (showWarning.booleanValue()) {
          this.handleError(ex);
        }
        return showWarning == false;
      }
    };
  }

  /**
   * Registers a relation. Its query text is finished later by buildQuery through buildRelationQueries.
   */
  @Override
  public final void showOptionMessage(String label, DataRow row, String sql, String whereClause) {
    if (this.relations == null) {
      this.relations = new ArrayList();
    }
    this.relations.add(new FieldBlock(this, label, row, sql, whereClause, false));
  }

  @Override
  public final void showMessage(String label, DataRow row, String sql) {
    this.showOptionMessage(label, row, sql, null);
  }

  /**
   * Two-cell relation registered under the label "CODIGO".
   */
  public final void addKeyRelation(ValueHolder key1, ValueHolder key2, String sql, String whereClause) {
    this.showOptionMessage("CODIGO", new DataRow(key1, key2), sql, whereClause);
  }

  public final void addKeyRelation(ValueHolder key1, ValueHolder key2, String sql) {
    this.addKeyRelation(key1, key2, sql, null);
  }

  public final void addChildRelation(String label, DataRow row, String sql) {
    this.addJoin(label, row, sql, false);
  }

  /**
   * The position in the list becomes the join's "Pi" alias.
   */
  public final void addJoin(String label, DataRow row, String sql, boolean lazyRefresh) {
    if (this.joins == null) {
      this.joins = new ArrayList();
    }
    KeyBinding join = new KeyBinding(this, label, row, sql, lazyRefresh);
    this.joins.add(join);
  }

  private QueryDialog getTableInfo(String name) {
    return this.getContext().getSearch(name);
  }

  public final void addSameTable(String fields) {
    this.bindColumns(fields, this.tableName);
  }

  /**
   * Creates one search per named field that is a control; other names are skipped.
   */
  public final void bindColumns(String fields, String tableName) {
    QueryDialog info = this.getTableInfo(tableName);
    for (String field : TextUtil.split(fields)) {
      if (!this.formData.isInstanceByName(field, JComponent.class)) continue;
      new SearchTask(this, field, this.screen.navigator, this.queryRunner, this.formData, info, true, null);
    }
  }

  @Override
  public final void showWarning(String label, DataRow row, String tableName) {
    this.addLookup(label, row, this.getTableInfo(tableName));
  }

  public void addLookup(String label, DataRow row, QueryDialog info) {
    // The code key is used when the search's selected key is this table or its code is enabled.
    this.bindFieldNamed(label, row, info, info.getSelectedKey().equals(this.tableName) || info.isCodeEnabled(), null);
  }

  public final void addLookupWith(String label, DataRow row, String sql, boolean hasCode) {
    this.bindField(label, row, this.getTableInfo(sql), hasCode);
  }

  public void bindField(String label, DataRow row, QueryDialog info, boolean useCodeKey) {
    this.bindFieldNamed(label, row, info, useCodeKey, null);
  }

  public final void bindFieldNamed(String fields, DataRow row, QueryDialog info, boolean useCodeKey, String sql) {
    for (String field : TextUtil.split(fields)) {
      if (!row.isInstanceByName(field, JComponent.class)) continue;
      new SearchTask(this, field, this.screen.navigator, this.queryRunner, row, info, useCodeKey, sql);
    }
  }

  public final void addRelationPair(String sourceFields, DataRow targetRow, String targetTableName, String searchColumns) {
    this.addRelationTo(sourceFields, targetRow, targetTableName, searchColumns, this.formData, this.tableName);
  }

  /**
   * Both lists must have the same length, or IllegalArgumentException is thrown. The i-th target
   * field searches the i-th source column, and fields that are not controls are skipped.
   */
  public final void addRelationTo(String sourceFields, DataRow targetRow, String targetTableName, String sourceSearchColumns, DataRow sourceRow, String sourceTableName) {
    String[] targetList = TextUtil.split(sourceFields);
    String[] sourceList = TextUtil.split(sourceSearchColumns);
    if (targetList.length != sourceList.length) {
      throw new IllegalArgumentException();
    }
    QueryDialog targetTable = this.getTableInfo(targetTableName);
    QueryDialog sourceTable = this.getTableInfo(sourceTableName);
    boolean targetUsesCode = targetTable.getSelectedKey().equals(this.tableName) || targetTable.isCodeEnabled();
    boolean sourceUsesCode = sourceTable.getSelectedKey().equals(this.tableName) || sourceTable.isCodeEnabled();
    for (int i = 0; i < targetList.length; ++i) {
      if (!targetRow.isInstanceByName(targetList[i], JComponent.class)) continue;
      new SearchTask(this, targetList[i], sourceList[i], this.screen.navigator, this.queryRunner, targetRow, targetTable, targetUsesCode, sourceRow, sourceTable, sourceUsesCode);
    }
  }

  /**
   * Registers the relation and the lookup search for the same row.
   */
  public final void addSearchRelation(String label, DataRow row, String tableName, String whereClause) {
    this.showOptionMessage(label, row, this.getTableInfo(tableName).keyOf(row), whereClause);
    this.showWarning(label, row, tableName);
  }

  public final void addNamedRelation(String label, DataRow row, String sql, String columns, String tableName, String whereClause) {
    this.showOptionMessage(label, row, this.getTableInfo(sql).getSelectedKey(), whereClause);
    this.addRelationTo(label, row, sql, columns, this.formData, tableName);
  }

  public final void addSimpleRelation(String label, DataRow row, String sql, String columns, String whereClause) {
    this.addNamedRelation(label, row, sql, columns, this.tableName, whereClause);
  }

  public final void addKeyLookup(ValueHolder key, String sql, String whereClause) {
    this.addSearchRelation("CODIGO", new DataRow(key), sql, whereClause);
  }

  public final void addKeyLookupPair(ValueHolder key1, ValueHolder key2, String sql, String whereClause) {
    this.addSearchRelation("CODIGO", new DataRow(key1, key2), sql, whereClause);
  }

  /**
   * The detail joins relations, so it is loaded and queried with them, but buildChildQuery and
   * buildJoinedQuery skip it. A second detail with the same table name throws
   * IllegalArgumentException. Its controls are registered as enabled.
   */
  public final void addDetailTable(String sql, DataRow row, String tableName) {
    if (this.detailDefs == null) {
      this.detailDefs = new LinkedHashMap();
    }
    if (this.relations == null) {
      this.relations = new ArrayList();
    }
    DetailFieldBlock detail = new DetailFieldBlock(this, sql, row, tableName);
    this.relations.add(detail);
    if (this.detailDefs.put(tableName, detail) != null) {
      throw new IllegalArgumentException(tableName);
    }
    ValueHolder cell;
    for (int i = 1; i <= row.columnCount(); ++i) {
      cell = row.getCell(i);
      if (!(cell instanceof JComponent) || this.enabledControls.containsKey((JComponent)cell)) continue;
      this.enabledControls.put((JComponent)cell, true);
    }
  }

  /**
   * A cell given an explicit default stops being ignored, except for key cells. Removing before
   * putting moves it to the end of the ordered map, so defaults are applied in the order they were
   * last set and a ValueHolder default can read fields restored before it.
   */
  public final void setFieldValue(ValueHolder cell, Object value) {
    if (this.ignoredFields.contains(cell) && (this.keyData == null || !this.keyData.containsCell(cell))) {
      this.ignoredFields.remove(cell);
    }
    this.fieldValues.remove(cell);
    this.fieldValues.put(cell, value);
  }

  public final void setFieldValue(DataRow row, String fieldName, Object value) {
    this.setFieldValue(row.getCellByName(fieldName), value);
  }

  public final void setValue(String name, Object value) {
    this.setFieldValue(this.formData, name, value);
  }

  /**
   * A stored ValueHolder is read at load time, so defaults can follow other fields. A cell with no
   * stored value is set to null.
   */
  public final void loadField(ValueHolder field) {
    Object value = this.fieldValues.get(field);
    if (value instanceof ValueHolder) {
      value = ((ValueHolder)value).getObject();
    }
    field.setObject(value);
  }

  public final void loadField(DataRow row, String fieldName) {
    this.loadField(row.getCellByName(fieldName));
  }

  public final void loadColumn(String name) {
    this.loadField(this.formData, name);
  }

  /**
   * restoreFieldValues then keeps the cell's value whenever it is not null.
   */
  public final void ignoreField(ValueHolder field) {
    this.ignoredFields.add(field);
  }

  public final void ignoreField(DataRow row, String fieldName) {
    this.ignoreField(row.getCellByName(fieldName));
  }

  public final void ignoreColumn(String name) {
    this.ignoreField(this.formData, name);
  }

  @Override
  public final void handleResult(ThrowingRunnable listener) {
    this.handleTransfer(null, listener);
  }

  /**
   * The map is keyed by listener, so the same listener is queued only once; runPreSaveTasks runs
   * the queue before each save.
   */
  @Override
  public final void handleTransfer(ValueHolder field, ThrowingRunnable listener) {
    QueryUtil.bindAction(field, listener);
    if (this.saveTasks == null) {
      this.saveTasks = new LinkedHashMap();
    }
    if (!this.saveTasks.containsKey(listener)) {
      this.saveTasks.put(listener, field);
    }
  }

  /**
   * An ordered set, so tasks run in registration order and duplicates are dropped. They run after
   * each load and in every save through runAllTasks.
   */
  public final void addAfterSaveTask(ThrowingRunnable listener) {
    if (this.afterSaveTasks == null) {
      this.afterSaveTasks = new LinkedHashSet();
    }
    this.afterSaveTasks.add(listener);
  }

  public final void addFieldTask(ValueHolder field, ThrowingRunnable listener) {
    QueryUtil.bindAction(field, listener);
    this.addAfterSaveTask(listener);
  }

  public final void addAfterDeleteTask(ThrowingRunnable listener) {
    if (this.afterDeleteTasks == null) {
      this.afterDeleteTasks = new LinkedHashSet();
    }
    this.afterDeleteTasks.add(listener);
  }

  /**
   * Registers in the after-delete set, which runAllTasks runs after the after-save set.
   */
  public final void addDeleteTask(ValueHolder field, ThrowingRunnable listener) {
    QueryUtil.bindAction(field, listener);
    this.addAfterDeleteTask(listener);
  }

  public final void addFieldSaveTask(DataRow row, String fieldName, ThrowingRunnable listener) {
    this.addDeleteTask(row.getCellByName(fieldName), listener);
  }

  public final void addKeyTask(String colName, ThrowingRunnable listener) {
    this.addFieldSaveTask(this.formData, colName, listener);
  }

  /**
   * The check runs before the write in save, so an empty field stops the save with msg and nothing
   * is stored.
   */
  public final void requireField(ValueHolder cell, String msg) {
    this.handleTransfer(cell, () -> {
      if (cell.getObject() == null) {
        throw new RequiredFieldException(msg);
      }
    });
  }

  /** Como requireField: el campo es obligatorio y caption lo nombra en el mensaje. */
  public final void setCaption(ValueHolder cell, String caption) {
    this.requireField(cell, caption);
  }

  public final void requireField(DataRow row, String fieldName, String msg) {
    this.requireField(row.getCellByName(fieldName), msg);
  }

  public final void requireColumn(String name, String msg) {
    this.requireField(this.formData, name, msg);
  }

  /**
   * Makes the field required and gives it a default.
   */
  public final void setRequired(ValueHolder cell, Object value, String msg) {
    this.requireField(cell, msg);
    this.setFieldValue(cell, value);
  }

  /**
   * The default is applied when a record is prepared, and a save task fills the cell from it again
   * if it is still empty when saving.
   */
  public final void setFieldDefault(ValueHolder cell, Object value) {
    this.setFieldValue(cell, value);
    this.handleTransfer(cell, () -> {
      if (cell.getObject() == null) {
        this.loadField(cell);
      }
    });
  }

  public final void setFieldDefault(DataRow row, String fieldName, Object value) {
    this.setFieldDefault(row.getCellByName(fieldName), value);
  }

  public final void setColumnValue(String name, Object value) {
    this.setFieldDefault(this.formData, name, value);
  }

  public Connection getConnection() {
    return this.getWindow().getConnection();
  }

  /**
   * Throws until setPrimaryKey or setSortKey has run.
   */
  public final DataRow getKeyData() {
    if (this.keyData == null) {
      throw new IllegalStateException("Clave primaria no definida");
    }
    return this.keyData;
  }

  public final DataRow getParentKeyData() {
    if (this.parentKeyData == null) {
      throw new IllegalStateException("Clave tabla padre no definida");
    }
    return this.parentKeyData;
  }

  public final DataRow getQueryColumns() {
    return this.queryColumns;
  }

  @Override
  public final DataRow getRecord() {
    return this.formData;
  }

  public final DataRow getSavedData() {
    return this.savedData;
  }

  /**
   * Returns the row of the detail table registered under that name.
   */
  public final DataRow getDetailData(String tabName) {
    return this.detailDefs.get(tabName).row;
  }

  /**
   * Returns the name the cell has in the query: formData's own column name, "Ci.col" for relation
   * i, or "Pi.col" for join i. Example: a cell in relation 1's NOMBRE column gives "C1.NOMBRE". A
   * cell found nowhere throws.
   */
  public final String findColumnName(ValueHolder cell) {
    int columnCount = this.formData.columnCount();
    for (int i = 1; i <= columnCount; ++i) {
      if (this.formData.getCell(i) != cell) continue;
      return this.formData.getColumnName(i);
    }
    if (this.relations != null) {
      int bindingCount;
      for (int i = 0; i < this.relations.size(); ++i) {
        FieldBlock binding = this.relations.get(i);
        bindingCount = binding.row.columnCount();
        for (int j = 1; j <= bindingCount; ++j) {
          if (binding.row.getCell(j) != cell) continue;
          return "C" + i + "." + binding.row.getColumnName(j);
        }
      }
    }
    if (this.joins != null) {
      for (int i = 0; i < this.joins.size(); ++i) {
        KeyBinding binding = this.joins.get(i);
        int bindingCount = binding.row.columnCount();
        for (int j = 1; j <= bindingCount; ++j) {
          if (binding.row.getCell(j) != cell) continue;
          return "P" + i + "." + binding.row.getColumnName(j);
        }
      }
    }
    throw new IllegalArgumentException("Columna no encontrada.");
  }

  /**
   * The form differs from its snapshot, or any detail row differs from its work row.
   */
  public final boolean hasPendingChanges() {
    if (!this.formData.equals(this.savedData)) {
      return true;
    }
    if (this.detailDefs != null) {
      for (DetailFieldBlock def : this.detailDefs.values()) {
        if (def.row.equals(def.workRow)) continue;
        return true;
      }
    }
    return false;
  }

  /**
   * Marks the current values, details included, as unchanged.
   */
  public final void commitSnapshot() {
    this.savedData.copyFrom(this.formData);
    if (this.detailDefs != null) {
      for (DetailFieldBlock def : this.detailDefs.values()) {
        def.workRow.copyFrom(def.row);
      }
    }
  }

  public final ValueHolder getKeyField() {
    return this.keyField;
  }

  public final boolean isNewRecord() {
    return this.newRecord;
  }

  public final String getTableName() {
    return this.tableName;
  }

  public final String[] getKeyColumns() {
    return this.keyColumns;
  }

  public void refreshState() {
    this.setNewRecordState(this.newRecord);
  }

  /**
   * Every key value must be set. A sort key under requireExisting skips its last column. Example:
   * key (EJ, AS, LIN) checks only EJ and AS, so a line without a number still counts as complete.
   */
  public final boolean isKeyIncomplete() {
    int columns = this.keyData.columnCount();
    if (this.sortKeyOnly && this.requireExisting) {
      --columns;
    }
    for (int i = 1; i <= columns; ++i) {
      if (this.keyData.getValue(i) != null) continue;
      return true;
    }
    return false;
  }

  /**
   * newRecord stays true only with requireExisting, a save listener and a complete key. The
   * toolbar, title and onStateChanged hook are updated only for the form shown, after the current
   * events, and errors from the hook are reported.
   */
  public void setNewRecordState(boolean newRec) {
    this.newRecord = newRec;
    if (!this.requireExisting || this.saveListener == null || this.isKeyIncomplete()) {
      this.newRecord = false;
    }
    FormFrame window = this.getWindow();
    if (window.getCurrentTable() != this) {
      return;
    }
    EventQueue.invokeLater(() -> {
      if (this.isKeyIncomplete()) {
        this.screen.save.setEnabled(false);
        this.screen.save.setIcon(IconRegistry.saveIcon);
        this.screen.delete.setEnabled(false);
        this.screen.changePassword.setEnabled(false);
        this.screen.spacer.setText(null);
      } else {
        if (this.saveListener == null) {
          this.screen.save.setEnabled(false);
          this.screen.save.setIcon(IconRegistry.saveIcon);
          this.screen.spacer.setText(null);
        } else {
          this.screen.save.setEnabled(this.enabled);
          this.screen.save.setIcon(this.newRecord ? IconRegistry.SAVE_NEW : IconRegistry.saveIcon);
          this.screen.spacer.setText(this.newRecord ? "Nuevo registro" : "Consulta / actualización");
        }
        // The third toolbar button follows the search listener, like delete it is off for new
        // records.
        this.screen.delete.setEnabled(this.enabled && !this.newRecord && this.deleteListener != null);
        this.screen.changePassword.setEnabled(this.enabled && !this.newRecord && this.searchListener != null);
      }
      this.getWindow().setTitle(this.buildTitle());
      try {
        if (this.enabled) {
          this.onStateChanged(this.newRecord);
        }
      }
      catch (AssertionError|Exception ex) {
        this.handleError(ex);
      }
    });
  }

  /**
   * Only a focused validated text field is checked, with warnings shown; any other focus owner
   * lets the action go on.
   */
  private boolean canLeaveFocus() {
    boolean canLeave = true;
    Component focusedComp = this.getWindow().getFocusOwner();
    if (focusedComp instanceof ValidatedTextField) {
      canLeave = ((ValidatedTextField)focusedComp).validate(true);
    }
    return canLeave;
  }

  /**
   * Each relation's query runs first, then the queued field tasks in registration order.
   */
  protected final void runPreSaveTasks() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (this.relations != null) {
      for (FieldBlock def : this.relations) {
        def.executeQuery();
      }
    }
    if (this.saveTasks != null) {
      QueryUtil.runAll(this.saveTasks);
    }
  }

  protected final void runAfterSaveTasks() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.runTasks(this.afterSaveTasks);
  }

  protected final void runAllTasks() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.runAfterSaveTasks();
    this.runTasks(this.afterDeleteTasks);
  }

  private void runTasks(LinkedHashSet<ThrowingRunnable> tasks) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (tasks != null) {
      for (ThrowingRunnable task : tasks) {
        task.run();
      }
    }
  }

  /**
   * A change in a key column that is not the last ignores the key cells up to that one and blanks
   * the form, so the leading keys stay and the rest are reset. A change in the last column, or in
   * a cell outside the key, reloads the record. Only the cells added here are released, since
   * setupField may have ignored some for good.
   */
  private void moveToNextRow(ValueHolder field) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    int columns = this.keyData.columnCount();
    boolean lastColumn = true;
    for (int i = 1; i <= columns; ++i) {
      if (this.keyData.getCell(i) != field) continue;
      lastColumn = i == columns;
      break;
    }
    if (!lastColumn) {
      ArrayList<ValueHolder> ignoredList = new ArrayList<ValueHolder>(columns);
      for (int i = 1; i <= columns; ++i) {
        ValueHolder cell = this.keyData.getCell(i);
        if (this.ignoredFields.add(cell)) {
          ignoredList.add(cell);
        }
        if (cell == field) break;
      }
      try {
        this.resetRecord();
      }
      finally {
        for (ValueHolder cell : ignoredList) {
          this.ignoredFields.remove(cell);
        }
      }
    } else {
      this.reloadAll();
    }
  }

  /**
   * Rewrites one relation so later relations whose keys are reachable from its columns are joined
   * in as "Ck". The passes repeat until one joins nothing. A key matches a resolved cell or the
   * cell it wraps, and an unmatched constant key becomes a "?" parameter. Example: relation 0 with
   * row (CUENTA, GRUPO) and relation 1 keyed on that GRUPO cell gives "GRUPO*=C0.GRUPO" and adds
   * relation 1's outputs as "C0.col".
   */
  private void buildChildQuery(int index) {
    FieldBlock binding = this.relations.get(index);
    if (binding instanceof DetailFieldBlock) {
      return;
    }
    StringBuilder fromClause = new StringBuilder(binding.condition);
    StringBuilder whereClause = new StringBuilder();
    StringBuilder cond = new StringBuilder();
    ArrayList dependents = new ArrayList();
    ArrayList pending = new ArrayList();
    if (binding.label != null) {
      whereClause.append(binding.label);
    }
    int tableIndex = 0;
    String newTableName;
    boolean chained = true;
    HashSet<FieldBlock> consumed = new HashSet<FieldBlock>();
    LinkedHashMap<String, ValueHolder> resolved = new LinkedHashMap<String, ValueHolder>();
    for (int j = 1; j <= binding.row.columnCount(); ++j) {
      String k = binding.row.getColumnName(j);
      resolved.put(k, binding.row.getCell(j));
    }
    // keep joining later relations whose keys are reachable from the columns resolved so far
    while (chained) {
      chained = false;
      for (int below = index + 1; below < this.relations.size(); ++below) {
        boolean pk;
        FieldBlock other = this.relations.get(below);
        if (other instanceof DetailFieldBlock) continue;
        if (consumed.contains(other)) continue;
        newTableName = "C" + tableIndex;
        int keyMatches = 0;
        boolean allKeysMatch = true;
        cond.setLength(0);
        pending.clear();
        for (String keyCol : other.keyColumns) {
          ValueHolder otherKey = other.row.getCellByName(keyCol);
          boolean keyMatch = false;
          for (Map.Entry<String, ValueHolder> entry : resolved.entrySet()) {
            ValueHolder entryCol = entry.getValue();
            WrappedValue entryForeignKey = entryCol instanceof WrappedValue ? (WrappedValue)entryCol : null;
            if (entryCol != otherKey) {
              if (entryForeignKey == null) continue;
              if (entryForeignKey.getWrapped() != otherKey) continue;
            }
            if (whereClause.length() > 0 || cond.length() > 0) {
              cond.append(" AND ");
            }
            cond.append(entry.getKey() + "*=" + newTableName + "." + keyCol);
            // A key counts as primary only when matched through a WrappedValue whose wrapped cell
            // is still its original.
            pk = entryForeignKey != null && entryForeignKey.getWrapped() == entryForeignKey.getOriginal();
            allKeysMatch &= pk;
            keyMatch = true;
            ++keyMatches;
            break;
          }
          if (keyMatch || !(otherKey instanceof ConstantValue)) continue;
          if (whereClause.length() > 0 || cond.length() > 0) {
            cond.append(" AND ");
          }
          cond.append("?*=" + newTableName + "." + keyCol);
          pending.add(otherKey);
          ++keyMatches;
        }
        // A relation missing any key is not joined in this pass.
        if (keyMatches < other.keyColumns.length) continue;
        for (String col : other.outputColumns) {
          ValueHolder cell = other.row.getCellByName(col);
          // When every key matched through such a wrapper, the outputs are wrapped as well, so
          // relations joined later treat them the same way.
          if (allKeysMatch && !(cell instanceof ValueWrapper)) {
            cell = new WrappedValue(cell);
          }
          resolved.put(newTableName + "." + col, cell);
        }
        String joinTable = other.condition;
        int comma = joinTable.indexOf(44);
        if (comma > 0) {
          joinTable = joinTable.substring(0, comma);
        }
        fromClause.append("," + joinTable + " " + newTableName);
        whereClause.append(cond);
        dependents.addAll(pending);
        chained = true;
        consumed.add(other);
        ++tableIndex;
      }
    }
    // Applied only when there is WHERE text. The row is rebuilt when new columns were resolved,
    // and the joined relations are listed in linked.
    if (whereClause.length() > 0) {
      if (binding.row.columnCount() != resolved.size()) {
        binding.row = new DataRow();
        for (Map.Entry<String, ValueHolder> entry : resolved.entrySet()) {
          binding.row.setColumn(entry.getKey(), entry.getValue());
        }
      }
      binding.condition = fromClause.toString();
      binding.label = whereClause.toString();
      binding.dependents = dependents.isEmpty() ? null : dependents;
      if (!consumed.isEmpty()) {
        binding.linked = new ArrayList<>(consumed);
      }
    }
  }

  /**
   * Adds to one relation every join whose key cells are all its columns or constants, as "Pi.col"
   * columns and a call-like FROM item. When one is added, the row is rebuilt with unwrapped cells.
   */
  private void buildJoinedQuery(int index) {
    FieldBlock binding = this.relations.get(index);
    if (binding instanceof DetailFieldBlock) {
      return;
    }
    boolean found = false;
    StringBuilder fromClause = new StringBuilder(binding.condition);
    IdentityHashMap<ValueHolder, String> columnNameMap = new IdentityHashMap<ValueHolder, String>();
    LinkedHashMap<String, ValueHolder> newColumns = new LinkedHashMap<String, ValueHolder>();
    for (int j = 1; j <= binding.row.columnCount(); ++j) {
      String name = binding.row.getColumnName(j);
      ValueHolder cell = binding.row.getCell(j);
      if (cell instanceof ValueWrapper) {
        cell = ((ValueWrapper)cell).getWrapped();
      }
      newColumns.put(name, cell);
      columnNameMap.put(cell, name);
    }
    for (int i = 0; i < this.joins.size(); ++i) {
      KeyBinding join = this.joins.get(i);
      boolean matched = true;
      for (String col : join.keyColumns) {
        ValueHolder keyCol = join.row.getCellByName(col);
        // A constant key needs no column, because joinClause writes it as a literal.
        matched &= columnNameMap.containsKey(keyCol) || keyCol instanceof ConstantValue;
      }
      if (!matched) continue;
      for (String col : join.columns) {
        newColumns.put("P" + i + "." + col, join.row.getCellByName(col));
      }
      fromClause.append(',');
      fromClause.append(this.joinClause(join, i, columnNameMap));
      found = true;
    }
    if (found) {
      binding.condition = fromClause.toString();
      binding.row = new DataRow();
      for (Map.Entry<String, ValueHolder> entry : newColumns.entrySet()) {
        binding.row.setColumn(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Writes "label (args) Pi", reopening a label that already ends with ")". Mapped keys use their
   * query names and constants become literals, with strings, dates and times quoted and null as
   * NULL. Example: label "SALDOS(1)" with a key mapped to C0.CUENTA, as join 1, gives
   * "SALDOS(1,C0.CUENTA) P1".
   */
  private String joinClause(KeyBinding join, int index, Map<ValueHolder, String> columnNameMap) {
    StringBuilder fromClause = new StringBuilder();
    fromClause.append(join.label);
    if (join.label.endsWith(")")) {
      fromClause.setLength(fromClause.length() - 1);
    } else {
      fromClause.append(" (");
    }
    for (String col : join.keyColumns) {
      if (fromClause.charAt(fromClause.length() - 1) != '(') {
        fromClause.append(',');
      }
      ValueHolder keyCol = join.row.getCellByName(col);
      Object joinObject = columnNameMap.get(keyCol);
      if (joinObject == null) {
        // unmapped key columns are constants written as literals
        assert (keyCol instanceof ConstantValue);
        joinObject = keyCol.getObject();
        if (joinObject instanceof String || joinObject instanceof XDate || joinObject instanceof XTime) {
          joinObject = "'" + joinObject + "'";
        } else if (joinObject == null) {
          joinObject = "NULL";
        }
      }
      fromClause.append(joinObject);
    }
    fromClause.append(')');
    fromClause.append(" P" + index);
    return fromClause.toString();
  }

  /**
   * Every database step of the form runs through the context's logTo.
   */
  @Override
  public void executeQuery(ThrowingRunnable code) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    this.getContext().logTo(code);
  }

  @Override
  public void handleError(Throwable e) {
    // Errors are reported through the context.
    this.getContext().logError(e);
  }

  public Container getContentContainer() {
    return this.getWindow().getContentPane();
  }

  // rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * The live row: its cells are the form's controls and value holders.
   */
  DataRow formData;
  /**
   * Snapshot of the last loaded or saved values. It is used for the pending-change checks and as
   * the old values for UPDATE and DELETE.
   */
  DataRow savedData;
  /**
   * The key cells, shared with formData or, in a child, reading the parent's cells.
   */
  DataRow keyData;
  /**
   * formData's cells plus relation and join columns, created by buildQuery.
   */
  DataRow queryColumns;
  private QueryCursor queryRunner;
  private DataRow parentKeyData;
  ArrayList<SearchTask> bindings = new ArrayList<SearchTask>();
  ArrayList<FieldBlock> relations;
  private ArrayList<DataForm> childForms;
  private ArrayList<KeyBinding> joins;
  private LinkedHashMap<ThrowingRunnable, ValueHolder> saveTasks;
  private LinkedHashSet<ThrowingRunnable> afterSaveTasks;
  private LinkedHashSet<ThrowingRunnable> afterDeleteTasks;
  /**
   * Default per cell, in the order it was set; restoreFieldValues applies them.
   */
  HashMap<ValueHolder, Object> fieldValues = new LinkedHashMap();
  /**
   * Each control's own enabled flag, combined with the form-wide flag.
   */
  private HashMap<JComponent, Boolean> enabledControls = new HashMap();
  private LinkedHashMap<String, DetailFieldBlock> detailDefs;
  /**
   * Cells restoreFieldValues leaves alone while they hold a value.
   */
  HashSet<ValueHolder> ignoredFields = new HashSet();
  private MainToolBar screen;
  private DataForm parentForm;
  private DataForm chainedForm;
  private JComponent mainComponent;
  /**
   * Stored procedure called for insert, update and delete.
   */
  private String procedureName = "FRM_TABLE";
  String title;
  String tableName;
  String[] keyColumns;
  /**
   * FROM text built by buildQuery.
   */
  private String selectList;
  private String whereClause;
  private String extraFilter;
  private String[] parentKeyColumns;
  private String orderBy;
  private ValueHolder keyField;
  /**
   * The last assigned or deleted auto key, or the key before a save.
   */
  Object previousKey;
  private boolean autoKey = true;
  private boolean autoIncrement = false;
  private boolean warnOnKeyChange = true;
  /**
   * True when the key came from setSortKey, whose last column is a line number.
   */
  private boolean sortKeyOnly = false;
  /**
   * Set after an auto-numbered delete, so assignKey puts back the deleted key.
   */
  private boolean pendingKeyRestore = false;
  private boolean requireExisting = true;
  private boolean newRecord = false;
  private boolean enabled = true;
  /**
   * Set by persist so the form is cleared after the save.
   */
  private boolean pendingReset = false;
  private boolean modified = false;
  private boolean keepAfterSave = false;
  private boolean dirtyCheck = true;
  private boolean autoSearch = false;
  private boolean searchOnSave = false;
  private boolean readable = true;
  private boolean cascading = false;
  /**
   * Guard against nested runs of refreshRelations.
   */
  private boolean refreshing = false;
  private ActionListener saveListener;
  private ActionListener newListener;
  private ActionListener deleteListener;
  private ActionListener undoListener;
  private ActionListener refreshListener;
  private ActionListener searchListener;
  private ActionListener resetListener;
  private Object extraData;
  private CascadeDialog cascadeDialog;
  String cascadeTable;
  DataRow cascadeKeys;
}
