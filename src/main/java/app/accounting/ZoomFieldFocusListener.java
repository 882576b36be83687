/*
 * Focus listener for ZoomDialog's percent field. When the field gains focus, it selects the
 * percentage option, so editing the number implies that mode.
 */
package app.accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ZoomFieldFocusListener extends FocusAdapter {
    final ZoomFrame owner;
    final ZoomDialog dialog;

    ZoomFieldFocusListener(ZoomDialog dialog, ZoomFrame frame) {
        this.dialog = dialog;
        this.owner = frame;
    }

    @Override
    public void focusGained(FocusEvent e) {
        this.dialog.percentOption.setSelected(true);
    }
}
