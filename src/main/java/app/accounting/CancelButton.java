/*
 * Button bar that, whichever of its buttons is pressed, asks the owning progress dialog to close
 * rather than closing it directly.
 */
package app.accounting;

/*
 * Botón de cancelar de un diálogo.
 */
class CancelButton extends ButtonBar {
    final BaseAction context;
    final ProgressDialog dialog;

    CancelButton(ProgressDialog dialog, String[] text, BaseAction context) {
        super(text);
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onButton(int index) {
        dialog.requestClose();
    }
}
