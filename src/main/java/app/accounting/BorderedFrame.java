/*
 * Shows an undecorated window around a given panel with a thin light grey border and a wait
 * cursor, centred on screen. A static field records the bordered window currently shown, and
 * dispose clears it only when it points at the window being disposed.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public class BorderedFrame extends JFrame {
    private static BorderedFrame current;

    public BorderedFrame(final JPanel panel) {
        super("Cont4...");
        setUndecorated(true);
        panel.setBorder(new MatteBorder(1, 1, 1, 1, Color.lightGray));
        getContentPane().add(panel);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void showCentered() {
        pack();
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // The current position is subtracted too, so this lands at screen centre when pack leaves
        // the window at (0,0); e.g. a 1920-wide screen and a 400-wide window give x = 760.
        setLocation((size.width - getX() - getWidth()) / 2,            
                    (size.height - getY() - getHeight()) / 2);
        setVisible(true);
        // The assertion expects showCentered to run only while no other bordered window is
        // registered.
        assert(current == null);
        current = this;

        try {
            // Blocks the calling thread for a quarter second after showing; an interrupt ends the
            // pause early and is swallowed.
            Thread.sleep(250);
        } catch (InterruptedException e) {}
    }

    public void dispose() {
        if (current == this)
            current = null;
        super.dispose();
    }
}
