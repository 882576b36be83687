/*
 * Window listener that, when the dialog opens, sends keyboard focus to the first button of the
 * given bar.
 */
package app.accounting;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/*
 * Listener de apertura del diálogo.
 */
class OpenListener extends WindowAdapter {
    final BaseAction context;
    final ButtonBar button;
    final ProgressDialog dialog;

    OpenListener(ProgressDialog dialog, BaseAction context, ButtonBar button) {
        this.dialog = dialog;
        this.context = context;
        this.button = button;
    }

    @Override
    public void windowOpened(WindowEvent evt) {
        // Index 0 is the only button in the cancel bar that the progress dialog builds.
        SwingStyle.requestFocusLater(button.getButton(0));
    }
}
