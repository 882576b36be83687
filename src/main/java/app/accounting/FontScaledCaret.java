package app.accounting;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * Replacement for a DefaultCaret which allows the caret to be scaled up when the
 * font size is increased.
 */
public class FontScaledCaret extends DefaultCaret {
    /**
     * Constructs a caret.
     */
    public FontScaledCaret() {
        setBlinkRate(500);
    }

    /**
     * Damages the area surrounding the caret to cause it to be repainted
     * in a new location.
     *
     * @param r  the current location of the caret
     */
    @Override
    protected synchronized void damage(Rectangle r) {
        // Besides marking the area for repaint, records the adjusted bounds in the caret's fields
        // for later repaints.
        JTextComponent component = getComponent();
        if (r != null && component != null) {
            adjustCaretBounds(component, r);

            x = r.x;
            y = r.y;
            height = r.height;

            // Preserve some space before the caret too.
            component.repaint(x - 1, y, width + 2, height);
        }
    } 

    /**
     * Renders the caret as a vertical bar.
     *
     * @param g the graphics context
     */
    @Override
    public void paint(Graphics g) {
        JTextComponent comp = getComponent();
        if (!isVisible() || comp == null) {
            return;
        }

        // While a selection exists the caret is not painted.
        if (comp.getSelectionStart() != comp.getSelectionEnd()) {
            // no caret is painted while text is selected.
            return;
        }
        
        try {
            Rectangle r = comp.modelToView(getDot());
            adjustCaretBounds(comp, r);
            g.setColor(comp.getCaretColor());
            g.fillRect(r.x, r.y, width, r.height);
        } catch (BadLocationException e) {
        }
    } 

    private void adjustCaretBounds(JTextComponent comp, Rectangle r) {
        width = caretWidthFor(comp);
        Insets insets = comp.getInsets();
        // Shifts the caret one pixel left unless that would enter the left inset.
        if (r.x > insets.left) {
            r.x--;
        }
        // Pulls the caret left so a wide caret stays inside the right inset; at x 98, width 3 and
        // inner edge 100, x becomes 97.
        int extraWidth = r.x + width - (comp.getSize().width - insets.right);
        if (extraWidth > 0) {
            r.x -= extraWidth;
        }
    }

    /**
     * Font size under 16 gives width 1, under 20 gives 2, and larger sizes give 3.
     */
    private int caretWidthFor(JTextComponent comp) {
        int size = comp.getFont().getSize();
        if (size < 16) {
            return 1;
        }
        if (size < 20) {
            return 2;
        }
        return 3;
    }
}
