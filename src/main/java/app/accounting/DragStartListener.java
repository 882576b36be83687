/*
 * On mouse press, records the dialog's location and the press screen point in the dialog's drag
 * fields, which the motion listener uses to move the dialog. Release zeroes all four fields.
 */
package app.accounting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DragStartListener extends MouseAdapter {
    final BaseDialog dialog;

    DragStartListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    // remember the dialog position and the screen point where the drag started:
    @Override
    public void mousePressed(MouseEvent mev) {
        dialog.dragOriginX = dialog.getX();
        dialog.dragOriginY = dialog.getY();
        dialog.pressScreenX = mev.getXOnScreen();
        dialog.pressScreenY = mev.getYOnScreen();
    }

    @Override
    public void mouseReleased(MouseEvent mev) {
        dialog.pressScreenX = dialog.dragOriginX = dialog.dragOriginY = dialog.pressScreenY = 0;
    }
}
