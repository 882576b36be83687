package app.accounting;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A smart button that can be pressed with the enter key.
 */
public class FormButton extends JButton {
    /**
     * If true, the enter key presses this button.
     */
    private boolean enterClicks;

    /**
     * Used for controlling key event repeats.
     */
    private long lastKeyTime;

    protected static final Border outlineBorder =
        new MatteBorder(1, 1, 1, 1, new Color(208, 208, 208));

    /**
     * Empty border on all sides to control the button's padding.
     */
    private static final Border paddedBorder =
        new CompoundBorder(outlineBorder, new EmptyBorder(5, 12, 4, 12));

    /**
     * Creates a button with an icon.
     */
    public FormButton(Icon icon) {
        super(icon);
        updateDisabledIcon();
        applyLayout();
    }

    /**
     * Creates a button with text.
     *
     * @param enterClicks if true, the enter key presses this button
     */
    public FormButton(String text, boolean enterClicks) {
        super(text);
        this.enterClicks = enterClicks;
        applyLayout();
    }

    public FormButton(String text, Icon icon, boolean enterClicks) {
        super(text, icon);
        updateDisabledIcon();
        this.enterClicks = enterClicks;
        applyLayout();
    }

    private void updateDisabledIcon() {
        Icon icon = getIcon();
        if (icon instanceof ImageIcon) {
            // Disabled icon is a grayscale copy of the image; a non-image icon leaves Swing's
            // default disabled look.
            setDisabledIcon(new ImageIcon(createDisabledImage((ImageIcon) icon)));
        }
    }

    private void applyLayout() {
        // On native Mac the look and feel's margin is enlarged; elsewhere the outline and padding
        // border replace the default one.
        if (SwingStyle.isNativeMac()) {
            Insets margin = getMargin();
            margin.top += 3;
            margin.bottom += 2;
            setMargin(margin);
        } else {
            setBorder(paddedBorder);
        }
    }

    /**
     * Pressing the enter key clicks the button.
     */
    @Override
    protected void processKeyEvent(KeyEvent e) {
        try {
            // Time is taken for every key event, so any key, not only Enter, resets the repeat
            // window.
            long when = System.currentTimeMillis();
            if (enterClicks && e.getID() == KeyEvent.KEY_PRESSED &&
                e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                e.consume();
                // An Enter arriving within 40 ms of the previous key event is taken as a repeat
                // and beeps instead of clicking.
                if ((when - lastKeyTime) > 40) {
                    // Calls the superclass click, which shows the button press, unlike the
                    // overridden doClick.
                    super.doClick();
                } else {
                    // Key events following too quickly are not clicks.
                    Toolkit.getDefaultToolkit().beep();
                }
            } else {
                SwingStyle.handleKeyNavigation(e, true, true);
            }

            if (!e.isConsumed()) {
                super.processKeyEvent(e);
            }

            lastKeyTime = when;
        } catch (AssertionError | Exception ex) {
            SwingStyle.showThrowable(this, ex);
        }
    }

    @Override
    public JToolTip createToolTip() {
        return new JToolTip();
    }

    /**
     * Thread safe method to set the button's foreground color.
     */
    @Override
    public void setForeground(Color c) {
        if (EventQueue.isDispatchThread()) {
            super.setForeground(c);
        } else {
            EventQueue.invokeLater(() -> super.setForeground(c));
        }
    }

    /**
     * Thread safe method to set the button's enabled state.
     */
    @Override
    public void setEnabled(boolean b) {
        if (EventQueue.isDispatchThread()) {
            super.setEnabled(b);
        } else {
            EventQueue.invokeLater(() -> super.setEnabled(b));
        }
    }

    /**
     * Returns the current icon, instead of the default implementation.
     */
    @Override
    public Icon getPressedIcon() {
        return getIcon();
    }

    /**
     * Replaces a disabled icon larger than the icon with a half-scale
     * grayscale version of the icon.
     */
    @Override
    public Icon getDisabledIcon() {
        Icon icon = super.getIcon();
        Icon disabled = super.getDisabledIcon();
        if (icon instanceof ImageIcon && disabled != null) {
            // Swaps in a half-scale gray icon once when the stored disabled icon is wider than the
            // icon, and caches it.
            if (icon.getIconWidth() < disabled.getIconWidth()) {
                Image grayImage = createDisabledImage((ImageIcon) icon);
                disabled = new DisabledHalfIcon(this, grayImage);
                setDisabledIcon(disabled);
            }
        }
        return disabled;
    }

    /**
     * Calls the action listeners directly, with a null event, instead of
     * performing a click.
     */
    @Override
    public void doClick() {
        // Listeners receive a null event, so each one must tolerate a null ActionEvent.
        if (isEnabled()) {
            Object[] listeners = listenerList.getListenerList();
            ActionEvent e = null;

            // Swing's listener list alternates class and listener, so pairs are stepped by 2.
            for (int i=0; i<listeners.length; i+=2) {
                if (listeners[i] == ActionListener.class) {
                    ((ActionListener) listeners[i+1]).actionPerformed(e);
                }
            }
        }
    }

    private static Image createDisabledImage(ImageIcon icon) {
        return IconRegistry.toGrayscale(icon.getImage());
    }
}
