/*
 * Desktop pane with a one-pixel gray top line that uses DesktopManager for its frames. Each
 * component added while hidden is placed on a cascade of ten diagonal slots, 21 pixels apart and
 * starting at (2,2), and pulled back inside the pane. Visible components keep their location.
 * setFrameSelected ignores vetoed selection changes.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.border.MatteBorder;

public final class DesktopPane extends JDesktopPane {
    private int frameCount;

    public DesktopPane() {
        setBorder(new MatteBorder(1, 0, 0, 0, Color.gray));
        setDesktopManager(new DesktopManager(this));
        frameCount = 0;
    }

    // cascades newly added hidden components, kept inside the pane
    @Override
    public Component add(Component component) {
        if (!component.isVisible()) {
            frameCount++;
            // Counts 1 to 9 give slots at 23 to 191; the tenth gives offset 0 at (2,2) and resets
            // the count, so the next one lands at 23 again.
            int offset = frameCount % 10;
            if (offset == 0) {
                frameCount = 0;
            }
            int x = 0 + 2 + 21 * offset;
            int y = 0 + 2 + 21 * offset;

            Dimension d = getSize();
            Dimension dc = component.getSize();
            // Example: pane 300 wide, component 200 wide, offset 9 gives x=191; 391 is beyond 298,
            // so x becomes 98. A component too wide to fit is pinned at 2.
            if (x + dc.width > d.width - 2) {
                x = d.width - dc.width - 2;
                if (x < 2) {
                    x = 2;
                }
            }
            if (y + dc.height > d.height - 2) {
                y = d.height - dc.height - 2;
                if (y < 2) {
                    y = 2;
                }
            }
            component.setLocation(new Point(x, y));
        }
        super.add(component);
        return component;
    }

    static void setFrameSelected(JInternalFrame frame, boolean b) {
        try {
            // A vetoed change is dropped silently and the frame keeps its selection state.
            frame.setSelected(b);
        } catch (PropertyVetoException ignore) {
        }
    }
}
