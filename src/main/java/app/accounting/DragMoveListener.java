package app.accounting;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DragMoveListener extends MouseMotionAdapter {
    final BaseDialog dialog;

    DragMoveListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    // move the dialog by the mouse's screen offset since the press:
    @Override
    public void mouseDragged(MouseEvent mev) {
        // For example, from an origin of (100,50) with a press at (300,200), dragging to (310,190)
        // moves the dialog to (110,40).
        dialog.setLocation(dialog.dragOriginX + mev.getXOnScreen() - dialog.pressScreenX,
                dialog.dragOriginY + mev.getYOnScreen() - dialog.pressScreenY);
    }
}
