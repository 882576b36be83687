package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape action that routes through requestClose so that canClose can deny it.
 */
class CloseAction2 extends AbstractAction {
    final BaseDialog dialog;

    CloseAction2(BaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent aev) {
        dialog.requestClose();
    }
}
