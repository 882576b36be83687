package app.accounting;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FocusRestoreListener extends WindowAdapter {
    final BaseDialog dialog;

    FocusRestoreListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowActivated(WindowEvent wev) {
        // On macOS the dialog is put on top for one event cycle to raise it.
        if (lib.util.Diagnostics.isMacOs) {
            // briefly bring the dialog to the front:
            dialog.setAlwaysOnTop(true);
            EventQueue.invokeLater(() -> dialog.setAlwaysOnTop(false));
        }
        // restore the remembered focus owner a little later, if the dialog is still active:
        if (dialog.focusOwner != null) {
            // Focus is restored two nested event cycles later, so focus changes still queued from
            // activation run first.
            SwingStyle.invokeLaterNested(2, () -> {
                if (dialog.isActive() && (dialog.focusOwner != null)) {
                    SwingStyle.requestFocusSafely(dialog.focusOwner);
                    dialog.focusOwner = null;
                }
            });
        }
    }

    @Override
    public void windowDeactivated(WindowEvent wev) {
        // remember the focus owner:
        if (dialog.focusOwner == null) {
            dialog.focusOwner = dialog.getFocusOwner();
        }
    }
}
