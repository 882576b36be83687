/*
 * Wraps a word-wrapping text area in a borderless scroll pane inside an outlined panel and exposes
 * its text as a value holder. Text set from any thread is stored in pendingText and applied on the
 * event dispatch thread, and reads return the pending text first, so callers see the latest value
 * before it is applied. Enabled state, focus and key listeners are forwarded to the inner text
 * area. The optional and compact settings choose which keys are forwarded for navigation.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.Document;

import lib.util.ValueHolder;

/**
 * Integrates a text area with a scroll pane, which has no border.
 */
public class MultiLineField extends JPanel
    implements Configurable, ValueHolder
{
    /**
     * The inner component that holds the text; the enabled, focus and key-listener methods below
     * delegate to it.
     */
    JTextArea textArea;

    /**
     * Text waiting to be applied to the text area on the event dispatch thread.
     */
    private volatile String pendingText;

    boolean listening = true;
    boolean dirty;

    /**
     * Remembers the last setFocusable call so that disabling the field only keeps the text area
     * focusable if focus was requested.
     */
    private boolean focusableFlag;
    private boolean forwardPlainKeys;
    private boolean forwardModifiedKeys;

    public MultiLineField(int rows, int columns) {
        super(new BorderLayout());

        // createDocument is overridable and is called here during construction, so an override
        // runs before the subclass's own fields are initialized.
        textArea = new ForwardingTextArea
            (this, createDocument(), "", rows, columns);

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBorder(SwingStyle.innerBorder);
        textArea.setTabSize(4);

        textArea.setCaret(new FontScaledCaret());
        textArea.setCaretColor((Color) UIManager.get("TextField.caretForeground"));

        textArea.addFocusListener(new CaretFocusListener(this));
        textArea.getDocument().addDocumentListener(new DocumentChangeListener(this));

        HelpScrollPane spane = new HelpScrollPane(20, 30);
        spane.getViewport().add(textArea);
        add(spane);
        // The scroll pane has no border of its own; the panel border set below outlines the whole
        // field.
        spane.setBorder(null);

        // Set the border that outlines the field.
        setBorder(SwingStyle.panelBorder);
    }

    public MultiLineField() {
        this(1, 1);
    }

    /**
     * @param newText May be null
     */
    public void setTextValue(String newText) {
        final String text = (newText == null) ? "" : newText;
        synchronized (this) {
            pendingText = text;
        }

        // On the dispatch thread the text is applied at once; from any other thread it is queued.
        if (EventQueue.isDispatchThread()) {
            applyText(text);
        } else {
            EventQueue.invokeLater(() -> applyText(text));
        }
    }

    private void applyText(String text) {
        // A queued call is skipped once a different value has been set. Example: "a" then "b" set
        // off the thread queue two calls; the first sees "b" pending and returns, and the second
        // applies "b".
        if (!text.equals(pendingText)) {
            // A newer value is pending.
            return;
        }

        boolean prevListening = listening;
        listening = true;
        
        try {
            textArea.setText(text);
            // Cleared after the text is applied, unless a newer value arrived meanwhile, so later
            // reads come from the text area.
            synchronized (this) {
                // This is an identity check, so only the same string object that was just applied
                // is cleared.
                if (pendingText == text) {
                    pendingText = null;
                }
            }
            // Puts the caret at the start so long text is shown from its top.
            if (text.length() > 0) {
                textArea.setCaretPosition(0);
            }
        } finally {
            listening = prevListening;
        }
    }

    /**
     * Returns the value in this field if not blank, otherwise returns null.
     */
    public String getTextValue() {
        // Pending text wins, so a value set off the dispatch thread is returned even before it
        // reaches the text area.
        String text = pendingText;
        if (text == null) {
            text = textArea.getText();
        }

        int length = text.length();
        for (int i=0; i<length; i++) {
            // Returns at the first non-whitespace character; text such as " \n" returns null.
            if (!Character.isWhitespace(text.charAt(i))) {
                return text;
            }
        }

        return null;
    }

    /**
     * Returns the value in this field if not blank, otherwise returns null.
     */
    @Override
    public Object getObject() {
        return getTextValue();
    }

    @Override
    public void setObject(Object value) {
        setTextValue((String) value);
    }

    /**
     * Propagate enabled state of this multi-line field up to the parent
     * tabbed pane.
     */
    final void propagateEnabled(boolean b) {
        Container parent = getParent();
        // Only acts when the direct parent is a TabbedPane.
        if (parent instanceof TabbedPane) {
            ((TabbedPane) parent).setComponentEnabled(this, b);
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports whether the text area is editable, not the panel's own enabled state.
        return textArea.isEditable();
    }

    @Override
    public void setEnabled(boolean b) {
        if (EventQueue.isDispatchThread()) {
            applyEditable(b);
        } else {
            EventQueue.invokeLater(() -> applyEditable(b));
        }
    }

    private void applyEditable(boolean b) {
        textArea.setEditable(b);
	// Because focusableFlag starts false, a disabled field can't take focus unless
	// setFocusable(true) was called.
	textArea.setFocusable(b || focusableFlag);
    }

    public void setEditable(boolean b) {
        textArea.setEditable(b);
    }

    @Override
    public void setFocusable(boolean b) {
        textArea.setFocusable(b);
        focusableFlag = b;
    }

    /**
     * Ctrl+Up moves focus to the focus container and Ctrl+Down to the focus target, only on key
     * press and only with Ctrl alone. The event is consumed even when no component is found. Any
     * event not consumed goes to the shared key navigation with the two forwarding flags.
     */
    void handleArrowKeys(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP:
            if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
                && e.getID() == KeyEvent.KEY_PRESSED)
            {
                JComponent c = SwingStyle.findFocusContainer(this);
                if (c != null) {
                    c.requestFocusInWindow();
                }
                e.consume();
            }
            break;

        case KeyEvent.VK_DOWN:
            if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
                && e.getID() == KeyEvent.KEY_PRESSED)
            {
                JComponent c = SwingStyle.findFocusTarget(this);
                if (c != null) {
                    c.requestFocusInWindow();
                }
                e.consume();
            }
        }

        if (!e.isConsumed()) {
            SwingStyle.handleKeyNavigation(e, forwardPlainKeys, forwardModifiedKeys);
        }
    }

    @Override
    public boolean hasFocus() {
        return textArea.hasFocus();
    }

    @Override
    public boolean isFocusOwner() {
        return textArea.isFocusOwner();
    }

    @Override
    public boolean requestFocusInWindow() {
        return textArea.requestFocusInWindow();
    }

    @Override
    public Dimension getMinimumSize() {
        // The minimum size equals the preferred size, so layouts never shrink the field below it.
        return getPreferredSize();
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        textArea.addKeyListener(listener);
    }

    public void setListening(boolean b) {
        listening = b;
    }
    
    @Override
    public void setOptional(boolean b) {
        // Passed to handleKeyNavigation as its plain-key forwarding argument; setCompact supplies
        // the modified-key one.
        forwardPlainKeys = b;
    }

    @Override
    public void setCompact(boolean b) {
        forwardModifiedKeys = b;
    }

    /**
     * Creates the document used by the text area.
     */
    protected Document createDocument() {
        return new MultiLineFilteredDocument(this);
    }
}
