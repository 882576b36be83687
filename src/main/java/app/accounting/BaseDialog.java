/*
 * A JDialog base class. It binds Escape to a close request and sends every window-closing event
 * through the overridable canClose check. It remembers the focus owner when the dialog is
 * deactivated and restores it when the dialog is reactivated. setTitle and dispose are passed to
 * the event thread when called from another thread. enableDragging turns a component into a handle
 * that moves the dialog. The drag fields are written by DragStartListener and read by
 * DragMoveListener, and focusOwner is shared with FocusRestoreListener. The output, message and
 * error helpers delegate to MainFrame and SwingStyle.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BaseDialog extends JDialog {
    /**
     * Component to refocus when the dialog is activated again; set by setRestoreFocus or on
     * deactivation, and cleared once it has been refocused.
     */
    Component focusOwner;
    private boolean disposed; // = false by specification
    /**
     * Press-time dialog location and mouse screen point. The new location is origin plus (current
     * screen point minus press point): a dialog at x=100 pressed at screen x=400 and dragged to
     * 430 moves to x=130.
     */
    int dragOriginX, dragOriginY, pressScreenX, pressScreenY;

    public BaseDialog() {
        init();
    }

    public BaseDialog(Dialog ownerAWT, String title, boolean modal) {
        super(ownerAWT, title, modal);
        init();
    }

    public BaseDialog(Frame ownerAWT, String title, boolean modal) {
        super(ownerAWT, title, modal);
        init();
    }

    private void init() {
        String actionKey = "cerrar";
        // Escape requests closing the dialog:
        JComponent contentPane = (JComponent) getContentPane();
        // Two input maps share one action key: one covers any focused component in the window, the
        // other covers descendants of the content pane.
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("pressed ESCAPE"), actionKey);
        contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("pressed ESCAPE"), actionKey);
        contentPane.getActionMap().put(actionKey, new DialogCloseAction(this));
        // restore the focus owner when the dialog is reactivated:
        addWindowListener(new FocusRestoreListener(this));
        // Tab and Shift+Tab then reach the content pane as ordinary key events instead of being
        // consumed for focus traversal.
        getContentPane().setFocusTraversalKeysEnabled(false);
    }

    @Override
    protected void processWindowEvent(WindowEvent wev) {
        // Only WINDOW_CLOSING is filtered; when canClose returns false, JDialog never sees the
        // event, so its default close operation does not run. All other events pass unchanged.
        if ((wev.getID() != WindowEvent.WINDOW_CLOSING) || canClose()) {
            super.processWindowEvent(wev);
        }
    }

    @Override
    public void setTitle(String text) {
        // Off the event thread the title change is queued, so getTitle keeps returning the old
        // title until the queued task runs.
        if (EventQueue.isDispatchThread()) {
            super.setTitle(text);
        } else {
            EventQueue.invokeLater(() -> super.setTitle(text));
        }
    }

    /**
     * Hook for subclasses; returning false vetoes closing from the window button, Escape and
     * requestClose alike.
     */
    public boolean canClose() {
        return true;
    }

    public final void requestClose() {
        // Goes through the same filtered path as the window's close button, so canClose is
        // consulted.
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public void showCentered() {
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    public void setRestoreFocus(Component comp) {
        focusOwner = comp;
    }

    @Override
    public void pack() {
        // A tiny minimum first, so a larger minimum left by an earlier pack cannot keep the window
        // from shrinking to its preferred size.
        setMinimumSize(new Dimension(32, 32));
        super.pack();
        // later: minimum size is the preferred size, reduced by the content pane's slack in height
        EventQueue.invokeLater(() -> {
            Dimension size = getPreferredSize();
            // Example: preferred 400×300, content pane minimum height 200 and preferred height 260
            // gives a minimum of 400×240.
            size.height += getContentPane().getMinimumSize().height - getContentPane().getPreferredSize().height;
            setMinimumSize(size);
        });
    }

    @Override
    public void dispose() {
        // The flag is never reset, so only the first call queues the real dispose and later calls
        // do nothing.
        if (!disposed) {
            // set this directly so that requests coming before execution of the Runnable can
            //  be denied:
            disposed = true;
            EventQueue.invokeLater(() -> super.dispose());
        }
    }

    public void enableDragging(JComponent drag) {
        drag.addMouseListener(new DragStartListener(this));
        drag.addMouseMotionListener(new DragMoveListener(this));
        // transparent title bar: a 27 pixel top border on the root pane takes its place and the
        //  component's top inset is dropped
        if (SwingStyle.isNativeFlagged()) {
            // The 27 pixel matte border is painted in the panel colour, so the area under the
            // transparent title bar matches the dialog background.
            JRootPane root = getRootPane();
            root.setBorder(new MatteBorder(27, 0, 0, 0, SwingStyle.panelColor));
            root.putClientProperty("apple.awt.transparentTitleBar", true);
            root.putClientProperty("apple.awt.fullWindowContent", true);
            Border border = drag.getBorder();
            // Only an EmptyBorder loses its top inset. Any other border type is left as it is.
            if (border instanceof EmptyBorder) {
                Insets insets = ((EmptyBorder) border).getBorderInsets();
                drag.setBorder(new EmptyBorder(0, insets.left, insets.bottom, insets.right));
            }
        }
    }

    /**
     * The stream is obtained from MainFrame for this dialog.
     */
    public PrintStream outStream() {
        return MainFrame.outputFor(this);
    }

    public PrintStream errStream() {
        return MainFrame.errorOutputFor(this);
    }

    /**
     * The task and this dialog as owner are handed to SwingStyle.showMessage.
     */
    public void executeQuery(lib.util.ThrowingRunnable task) throws SQLException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        SwingStyle.showMessage(this, task);
    }

    public void showMessage(String text) {
        SwingStyle.showStatus(this, text);
    }

    public void handleError(Throwable throwable) {
        SwingStyle.showThrowable(this, throwable);
    }
}
