/*
 * Button bar for ErrorDialog: index 0 asks the dialog to close, index 1 copies its stack trace,
 * and any other index fails an assertion.
 */
package app.accounting;

class ConfirmButtonPanel extends ButtonBar {

  final ErrorDialog dialog;

  ConfirmButtonPanel(ErrorDialog errorDialog, String... strings) {
    super(strings);
    dialog = errorDialog;
  }

  @Override
  public void onButton(int i) {
    switch (i) {
      case 0:
        dialog.requestClose();
        break;
      case 1:
        dialog.showStackTrace();
        break;
      default:
        throw new AssertionError();
    }
  }

}
