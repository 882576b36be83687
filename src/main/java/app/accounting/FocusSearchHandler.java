/*
 * Ties a search dialog, found by name in the grid, to one validated text field of a form. The
 * constructor builds a listener that runs the search and sends any failure to the grid's
 * reportError. It also attaches a FocusHandler to the field, which keeps that listener registered
 * only while the field has focus. A search shows the dialog, copies the accepted values into the
 * form and then revalidates the field.
 */
package app.accounting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Search that can be launched while a text field has the focus. */
class FocusSearchHandler {
  private final String componentName;
  private final DataRow form;
  private final QueryDialog searcher;
  private final boolean autoSelect;
  final ActionListener listener;
  final RecordGrid owner;
  FocusSearchHandler(RecordGrid frame, String componentName, DataRow form,
      String searcherName, boolean autoSelect) {
    this.owner = frame;
    this.componentName = componentName;
    this.form = form;
    this.searcher = frame.findSource(searcherName);
    this.autoSelect = autoSelect;
    listener = (ActionEvent event) -> {
      try {
        search();
      } catch (AssertionError | Exception e) {
        frame.reportError(e);
      }
    };
    ValidatedTextField component =
        (ValidatedTextField) form.getCellByName(componentName);
    component.addFocusListener(new FocusHandler(this, frame));
  }
  /** Open the search dialog and fill in the selected row, if any. */
  private void search() {
    searcher.show(componentName, form, autoSelect);
    if (!searcher.isAccepted())
      return;
    DataRow values = searcher.getValues();
    if (values == null)
      return;
    // Copying comes first, so that validate(true) runs on the values just chosen rather than on
    // the old text.
    form.copyFrom(values);
    ((ValidatedTextField) form.getCellByName(componentName)).validate(true);
  }
}
