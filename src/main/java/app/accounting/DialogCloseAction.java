/*
 * Action bound to Escape that closes its dialog through requestClose, so the dialog's canClose
 * check still applies.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DialogCloseAction extends AbstractAction {
    final BaseDialog dialog;

    DialogCloseAction(BaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent aev) {
        dialog.requestClose();
    }
}
