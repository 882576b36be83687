/*
 * Binds one named field of a DataEntryDialog to a search configuration so that changes or searches
 * refresh the dialog's foreign-key lookups. refreshValue runs the base refresh, reloads every
 * dependency through applyDependencies, then resets the highlight while a busy indicator shows.
 * onFirst opens the search on this field's values and, only when that search is accepted, reloads
 * the lookups before resetting the highlight.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class DependentAction extends FieldBinding {

  final DataEntryDialog dialog;
  QueryDialog config;
  private boolean autoRun;

  DependentAction(DataEntryDialog dialog, String name, FormContext navigator, QueryCursor dbContext, DataRow values, QueryDialog config, boolean autoRun) {
    super(dialog, name, navigator, true, false, false, dbContext, config.getSelectedName(), values, config.getSelectedRow(), config.getValue(name), config.getSelectedCode(),
        config.getBaseFilter());
    this.dialog = dialog;
    this.config = config;
    this.autoRun = autoRun;
  }

  /* FieldBinding implementation */

  @Override
  public void refreshValue()
      throws RequiredFieldException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    super.refreshValue();

    dialog.applyDependencies();
    final BusyIndicator busy = new BusyIndicator(dialog.getMainWindow());
    // Deferred to the event queue so the highlight is reset after pending events; the busy
    // indicator is hidden in finally even when the reset fails.
    EventQueue.invokeLater(() -> {
      try {
        resetHighlight();
      } catch (AssertionError | Exception ex) {
        dialog.handleError(ex);
      } finally {
        busy.hide();
      }
    });
  }

  @Override
  public void onFirst()
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    config.show(getFieldName(), getValues(), autoRun);
    if (config.isAccepted()) {
      dialog.refreshLookups();
      resetHighlight();
    }
  }

}
