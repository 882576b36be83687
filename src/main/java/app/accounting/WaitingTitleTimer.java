/*
 * Animates a window title while work runs. A repeating 200 ms Swing timer appends a sliding bar
 * pattern to the base title of a JDialog or JInternalFrame, which it holds only weakly. Each
 * constructor registers a close listener that stops the timer when that window closes. start
 * resets the animation and shows the title with two dots until the first tick.
 */
package app.accounting;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.Timer;

public class WaitingTitleTimer extends Timer implements ActionListener {
    /**
     * Held weakly so the timer does not keep a window reachable; once it is collected, applyTitle
     * does nothing.
     */
    private WeakReference target;
    private String title;
    private int frameIndex = 0;
    /**
     * Eighteen frames: a block of four bars slides right and back; each end frame appears twice in
     * a row, including across the wrap from the last frame to the first.
     */
    private static final String[] spinnerFrames = {
        "||||     ", "||| |    ", "|| | |   ", "| | | |  ", " | | | | ",
        "  | | | |", "   | | ||", "    | |||", "     ||||",
        "     ||||", "    | |||", "   | | ||", "  | | | |", " | | | | ",
        "| | | |  ", "|| | |   ", "||| |    ", "||||     "
    };

    public WaitingTitleTimer(final JDialog target, final String title) {
        // No listener is passed here; attach registers this object as the listener.
        super(200, null);
        attach(target, title);
        target.addWindowListener(new DialogCloseListener(this));
    }

    public WaitingTitleTimer(final JInternalFrame target, final String title) {
        super(200, null);
        attach(target, title);
        target.addInternalFrameListener(new FrameCloseListener(this));
    }

    private void attach(final Component c, final String title) {
        target = new WeakReference(c);
        this.title = title;
        setRepeats(true);
        addActionListener(this);
   }

    public void start() {
        // The index is reset to 0 because actionPerformed advances it before displaying, so the
        // first tick shows frame 1.
        frameIndex = 0;
        applyTitle(title + "..");
        super.start();
    }

    public void actionPerformed(final ActionEvent e) {
        // The modulo wraps after the last frame; e.g. index 17 becomes 0.
        frameIndex = (frameIndex + 1) % spinnerFrames.length;
        applyTitle(title + "    " + spinnerFrames[frameIndex]);
    }

    private void applyTitle(final String title) {
        final Component c = (Component) target.get();
        if (c == null) return;
        // The title changes only while the window is visible; the constructors accept only a
        // JDialog or a JInternalFrame, so the else branch always gets an internal frame.
        if (c.isVisible())
            if (c instanceof JDialog)
                ((JDialog) c).setTitle(title);
            else
                ((JInternalFrame) c).setTitle(title);
    }
}
