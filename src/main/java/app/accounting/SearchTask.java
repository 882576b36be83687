package app.accounting;
import java.sql.SQLException;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lombok.SneakyThrows;

/**
 * Navigation and search of a form field over a table (the DataForm counterpart of
 * ControlBinding): first/previous/next/last move through the table's rows, search opens the
 * table's lookup and open-form shows the record. It registers itself with the form, which points
 * it at the form's own query or at a matching relation when the query is built.
 */
class SearchTask extends FieldBinding {

  final DataForm form;
  /** Lookup of the table the field navigates. */
  final QueryDialog session;
  /** Row whose values are the key of a related table, or null. */
  DataRow keyValues;
  private final boolean visible;

  SearchTask(DataForm form, String field, FormContext context, QueryCursor cursor, DataRow values,
      QueryDialog info, boolean show, String filter) {
    super(form, field, context, true, false, true, cursor, info.getSelectedName(), values,
        info.getSelectedRow(), info.getValue(field), info.getSelectedCode(),
        filter == null ? info.getBaseFilter() : filter);
    this.form = form;
    this.session = info;
    this.visible = show;
    // The task adds itself to the form's bindings on construction.
    form.bindings.add(this);
  }

  /** A field of a related table searched through the columns of another row. */
  SearchTask(DataForm form, String targetField, String sourceField, FormContext context, QueryCursor cursor,
      DataRow targetRow, QueryDialog targetTable, boolean targetUsesCode, DataRow sourceRow,
      QueryDialog sourceTable, boolean sourceUsesCode) {
    // targetUsesCode is passed as the show flag, and the filter is null.
    this(form, targetField, context, cursor, targetRow, targetTable, targetUsesCode, null);
    this.keyValues = sourceRow;
  }

  @Override
  @SneakyThrows(SQLException.class)
  public void refreshValue() throws RequiredFieldException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    super.refreshValue();
    // Relations are refreshed at once; only the record load is deferred.
    form.refreshRelations();
    // As in ControlBinding, what follows the move runs later on the event queue: the record is
    // loaded there, with its afterLoad and child grids, once the move has ended.
    EventQueue.invokeLater(() -> {
      try {
        loadMovedKey();
      } catch (AssertionError | Exception e) {
        form.handleError(e);
      }
    });
  }

  /**
   * Browsing or searching the form's own table moves its key: the record is then loaded as when
   * the key is typed (snapshot, buttons, child forms), so it shows no pending change.
   */
  private void loadMovedKey() throws SQLException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    // A key still incomplete (its first column picked, the rest to type) has no record to load.
    if (!form.isKeyIncomplete() && !form.getKeyData().sameValuesFor(form.getSavedData(), form.getKeyColumns())) {
      form.reloadAll();
    }
  }

  @Override
  public void onFirst() throws SQLException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    String tooltip = getTooltip();
    // Kept so the lookup's own filter can be restored after this search.
    String baseFilter = session.getBaseFilter();
    // As in ControlBinding, the binding's filter applies to this one search only.
    if (tooltip != null) {
      session.setBaseFilter(tooltip);
    }
    session.show(getFieldName(), getValues(), visible);
    if (tooltip != null) {
      session.setBaseFilter(baseFilter);
    }
    // Only an accepted lookup refreshes the lookups and loads the moved key.
    if (session.isAccepted()) {
      form.refreshLookups();
      loadMovedKey();
    }
  }

  @Override
  public void onThird() {
    DataRow values = getValues();
    // Opens the form for the key the lookup derives from the current values.
    form.getContext().openForm(session.keyOf(values), values);
  }
}
