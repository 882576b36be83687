/*
 * Desktop manager for a DesktopPane. It switches custom painting on for a DesktopFrame while the
 * frame is deactivated or being dragged, and off when the frame is activated or the drag ends. It
 * stops frames from being dragged above the top edge. After a frame is closed, it selects the
 * first other visible frame of the pane.
 */
package app.accounting;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

class DesktopManager extends DefaultDesktopManager {
    final DesktopPane desktop;

    DesktopManager(DesktopPane pane) {
        this.desktop = pane;
    }

    /**
     * Components that are not DesktopFrame instances are ignored.
     */
    private void setFrameHighlight(JComponent component, boolean b) {
        if (component instanceof DesktopFrame) {
            ((DesktopFrame) component).setCustomPainting(b);
        }
    }

    @Override
    public void activateFrame(JInternalFrame frame) {
        setFrameHighlight(frame, false);
        super.activateFrame(frame);
    }

    @Override
    public void deactivateFrame(JInternalFrame frame) {
        setFrameHighlight(frame, true);
        super.deactivateFrame(frame);
    }

    @Override
    public void closeFrame(JInternalFrame frame) {
        DesktopPane.setFrameSelected(frame, false);
        // A frame that does not dispose on close is only hidden, so it stays among the pane's
        // frames.
        if (frame.getDefaultCloseOperation() == JInternalFrame.DISPOSE_ON_CLOSE) {
            super.closeFrame(frame);
        } else {
            frame.setVisible(false);
        }
        // reselect next frame manually:
        for (JInternalFrame iframe : desktop.getAllFrames()) {
            // Frames are checked in getAllFrames order; if no other frame is visible, no frame is
            // selected.
            if ((iframe != frame) && iframe.isVisible()) {
                DesktopPane.setFrameSelected(iframe, true);
                break;
            }
        }
    }

    @Override
    public void beginDraggingFrame(JComponent component) {
        setFrameHighlight(component, true);
        super.beginDraggingFrame(component);
    }

    @Override
    public void dragFrame(JComponent component, int x, int y) {
        // Only the top edge is enforced: a drag to y=-15 lands at y=0, while x is not limited.
        if (y < 0) {
            y = 0;
        }
        super.dragFrame(component, x, y);
    }

    @Override
    public void endDraggingFrame(JComponent component) {
        super.endDraggingFrame(component);
        setFrameHighlight(component, false);
    }
}
