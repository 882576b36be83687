/*
 * When a zoom radio option gains focus, this listener selects it and has the dialog refresh the
 * percentage field. The cast expects the listener to be attached only to RadioButton components.
 */
package app.accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ZoomOptionFocusListener extends FocusAdapter {
    final ZoomFrame owner;
    final ZoomDialog dialog;

    ZoomOptionFocusListener(ZoomDialog dialog, ZoomFrame frame) {
        this.dialog = dialog;
        this.owner = frame;
    }

    @Override
    public void focusGained(FocusEvent e) {
        ((RadioButton) e.getComponent()).setSelected(true);
        this.dialog.updateZoomFromSelection();
    }
}
