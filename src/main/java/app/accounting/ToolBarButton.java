/*
 * Toolbar button that starts disabled and unfocusable, and enlarges its icons by a third when
 * large icons are preferred, caching each enlarged copy. It allows only one action listener at a
 * time, set through setActionListener or setActionListenerEnabled, while the inherited add and
 * remove methods throw. The padding depends on icon height and font size. On native Mac, inside a
 * JToolBar, it paints itself clipped to a rounded rectangle with a light grey outline.
 * addToToolBar appends a filler and an exit button that asks the dialog to close.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class ToolBarButton extends FormButton {
    /**
     * Raw map shared by all buttons and locked on itself; each original icon maps to its enlarged
     * copy, and each copy maps to itself, so passing a copy back in returns it unchanged.
     */
    private static final HashMap iconCache = new HashMap();
    private static final Stroke outlineStroke = new BasicStroke(1);

    /**
     * One-pixel line on the right edge in the panel colour; subclasses can reach it.
     */
    protected static final Border matteBorder =
        new MatteBorder(0, 0, 0, 1, SwingStyle.panelColor);
    private static final Border buttonBorder =
        new CompoundBorder(matteBorder, new CompoundBorder(outlineBorder,
                                                           new EmptyBorder(0, 2, 0, 2)));

    public ToolBarButton(final ImageIcon icon) {
        // The icon passes through createDisabledImage before reaching the superclass, so a
        // large-icon setting applies from the start; the button stays disabled until a listener is
        // set.
        super(createDisabledImage(icon));
        setEnabled(false);
        setFocusable(false);
        final int h = icon.getIconHeight();
        // The gap falls as the font size rises toward the icon scale; e.g. height 24 with font
        // size 12 gives (24 - 24) / 4 = 0, raised to 1 below, and font size 24 gives (24 - 12) / 4
        // = 3.
        int gap = (h - h * 12 / PreferencesDialog.getFontSize()) / 4;
        if (gap == 0) gap = 1;
        // On native Mac the spacing goes into the margin. Elsewhere a compound border stacks the
        // right-hand matte line, the inherited outlineBorder and padding of gap + 2 vertically and
        // gap + 3 horizontally.
        if (SwingStyle.isNativeMac())
            setMargin(new Insets(gap + 1, gap + 1, gap + 1, gap + 2));
        else
            setBorder(new CompoundBorder(matteBorder,
                new CompoundBorder(outlineBorder,
                                     new EmptyBorder(gap + 2, gap + 3,
                                                     gap + 2, gap + 3))));
    }

    /**
     * Returns the icon unchanged unless large icons are enabled. Otherwise it builds a copy four
     * thirds the size in each dimension with integer division, e.g. 18 becomes 24 and 16 becomes
     * 21.
     */
    private static ImageIcon createDisabledImage(final ImageIcon i) {
        if (PreferencesDialog.isLargeIcons()) {
            synchronized (iconCache) {
                // A hit returns the stored copy; this also covers the case where i is itself an
                // earlier copy.
                ImageIcon disabled = (ImageIcon) iconCache.get(i);
                if (disabled != null)
                    return disabled;
                final int width = i.getIconWidth();
                final int height = i.getIconHeight();
                final int newWidth = width * 4 / 3;
                final int newHeight = height * 4 / 3;
                // A ScalableIcon must be square (the assertion) and is asked for a copy through
                // scaled; any other icon is resampled with smooth scaling.
                if (i instanceof ScalableIcon) {
                    assert(newWidth == newHeight);
                    disabled = ((ScalableIcon) i).scaled(newWidth, true);
                } else
                    disabled = new ImageIcon(i.getImage().getScaledInstance(newWidth,
                                                                            newHeight,
                                                                            Image.SCALE_SMOOTH));
                iconCache.put(i, disabled);
                iconCache.put(disabled, disabled);
                return disabled;
            }
        }
        return i;
    }

    @Override
    public void setIcon(final Icon i) {
        // Icons set after construction get the same enlargement; other Icon types pass through
        // unchanged.
        if (i instanceof ImageIcon)
            super.setIcon(createDisabledImage((ImageIcon) i));
        else
            super.setIcon(i);
    }

    @Override
    public void addActionListener(final ActionListener l) {
        // Blocking these keeps the one-listener rule; the methods below use the superclass
        // versions directly.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeActionListener(final ActionListener l) {
        throw new UnsupportedOperationException();
    }

    public void setActionListener(final ActionListener l) {
        setActionListenerEnabled(true, l);
    }
    
    /**
     * Replaces the current listener with l. The old one is removed unless it is l, and l is added
     * unless it is already present, so calling again with the same l only changes the enabled
     * state. A null l removes the old listener and disables the button.
     */
    public void setActionListenerEnabled(final boolean enable,
                                         final ActionListener l) {
        final ActionListener p = updateDisabledIcon();
        if (p != null && p != l)
            super.removeActionListener(p);
        if (l == null)
            setEnabled(false);
        else {
            if (p != l)
                super.addActionListener(l);
            setEnabled(enable);
        }
    }
    
    /**
     * Acts only if l is the registered listener; otherwise the listener and the enabled state are
     * left as they are.
     */
    public void removeCurrentActionListener(ActionListener l) {
        if (l == updateDisabledIcon()) {
            super.removeActionListener(l);
            setEnabled(false);
        }
    }

    /**
     * The listener list holds alternating class and listener entries, so stepping by two finds the
     * single ActionListener; the assertion checks that there is no second one, and null means none
     * is registered.
     */
    private ActionListener updateDisabledIcon() {
        ActionListener p = null;
        // Guaranteed to return a non-null array
        final Object[] listeners = listenerList.getListenerList(); 
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == ActionListener.class) {
                assert(p == null);
                p = (ActionListener) listeners[i + 1];
            }
        return p;
    }

    @Override
    public void paintComponent(final Graphics g) {
        // The custom path paints on a copy of the graphics so that clip, hint and stroke changes
        // never reach the caller, and the copy is disposed in finally.
        if (SwingStyle.isNativeMac() && getParent() instanceof JToolBar) {
            final Graphics2D g2 = (Graphics2D) g.create();
            try {
                final int w = getWidth();
                final int h = getHeight();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                // The shape is inset by half a pixel so the one-pixel outline lands on pixel
                // centres; it is 2.5 narrower and 1.5 shorter than the button, with 8-unit corner
                // arcs.
                final Shape s = new RoundRectangle2D.Float(0.5f, 0.5f,
                                                           w - 2.5f, h - 1.5f,
                                                           8, 8);
                g2.setClip(s);
                // The UI delegate paints background and content only inside the rounded clip.
                ui.update(g2, this);

                // Border
                g2.setClip(0, 0, w, h);
                // The clip was reset to the full bounds just before this, because the rounded clip
                // would cut off the outer half of the outline.
                g2.setColor(Color.lightGray);
                g2.setStroke(outlineStroke);
                g2.draw(s);
            } finally {
                g2.dispose();
            }
        } else
            super.paintComponent(g);
    }

    /**
     * The filler is added before the button, and its preferred width is the space the dialog has
     * beyond the toolbar's current width; the tooltip mentions the escape key.
     */
    public static void addToToolBar(final BaseDialog dialog, final JToolBar bar) {
        bar.add(new ToolBarSpacer(dialog, bar));
        ToolBarButton b = new ToolBarButton(IconRegistry.exitIcon);
        bar.add(b);
        b.setToolTipText("Salir    esc");
        // setActionListener also enables the button.
        b.setActionListener(event -> dialog.requestClose());
    }
}
