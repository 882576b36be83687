package app.accounting;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.util.IdentityHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Perform "busy" operations with the full encapsulation of displaying those
 * operations to the user and indicating when the operations are complete.
 * While a busy operation is declared, the parent window's glass pane is shown,
 * optionally with a wait cursor. Once the last busy operation is indicated as
 * "done", the glass pane is hidden again.
 */
public class BusyIndicator {
    /**
     * Null if indicator isn't supposed to be displayed.
     */
    private Component component;
    private final boolean cursorEnabled;

    /**
     * Counts are per glass pane by identity, so several indicators on one window keep it shown
     * until the last is hidden.
     */
    private static final IdentityHashMap activeCounts = new IdentityHashMap();
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /**
     * @param component Used to identify the enclosing component which will
     * show the busy indicator.
     */
    public BusyIndicator(Component component) {
        this(component, true);
    }

    public BusyIndicator(Component component, boolean cursorEnabled) {
        this.cursorEnabled = cursorEnabled;
        // A null glass pane, when the owner is not yet visible, makes every later call a no-op.
        Component gp = this.component = resolveGlassPane(component);
        if (gp == null) {
            return;
        }
        synchronized (activeCounts) {
            Integer count = (Integer) activeCounts.get(gp);
            if (count == null) {
                activeCounts.put(gp, 1);
            } else {
                activeCounts.put(gp, count.intValue() + 1);
            }
        }
    }

    /**
     * Indicate that some busy work is being performed.
     */
    public void show() {
        Component gp = this.component;
        if (gp == null) {
            return;
        }
        if (cursorEnabled) {
            gp.setCursor(waitCursor);
        }
        if (!gp.isVisible()) {
            if (!cursorEnabled) {
                // Without the wait cursor, show the glass pane with the default cursor.
                gp.setCursor(null);
            }
            gp.setVisible(true);
        }
    }

    /**
     * Indicate that some busy work has finished.
     */
    public void hide() {
        final Component gp = this.component;
        // Cleared first so a second hide on the same indicator does nothing and cannot decrement
        // the count twice.
        this.component = null;
        if (gp == null) {
            return;
        }

        // The count update runs on the event dispatch thread because it may hide the glass pane.
        EventQueue.invokeLater(() -> {
            synchronized (activeCounts) {
                Integer count = (Integer) activeCounts.get(gp);
                if (count != null) {
                    // Only the last remaining hide makes the glass pane invisible.
                    if (count.intValue() == 1)  {
                        activeCounts.remove(gp);
                        gp.setVisible(false);
                    } else {
                        // Sanity check.
                        assert count.intValue() > 0;
                        activeCounts.put(gp, count.intValue() - 1);
                    }
                }
            }
        });
    }

    private Component resolveGlassPane(Component c) {
        if (!(c instanceof JFrame) && !(c instanceof JDialog)) {
            Component c2 = SwingUtilities.windowForComponent(c);
            if (c2 != null) {
                c = c2;
            }
            // Climbs to the enclosing frame or dialog; an internal frame jumps to its desktop pane
            // rather than its parent.
            while (c != null) {
                if (c instanceof JFrame) {
                    break;
                }
                if (c instanceof JDialog) {
                    break;
                }
                if (c instanceof JInternalFrame) {
                    c = ((JInternalFrame) c).getDesktopPane();
                } else {
                    c = c.getParent();
                }
            }
        }
        // The top component must be a root pane container; an invisible window yields null so
        // nothing is shown.
        return ((c != null) && c.isVisible()) ? ((RootPaneContainer) c).getGlassPane() : null;
    }
}
