package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;

import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Caret;
import javax.swing.text.Document;

import lib.util.Diagnostics;
import lib.util.ValueHolder;

/**
 * Single-line text field that keeps a committed value for revert, runs caller validators when
 * focus leaves or Enter is pressed, and runs its Swing property setters on the event dispatch
 * thread.
 */
public class ValidatedTextField extends JTextField
       implements Configurable, ValueHolder
{
    /**
     * The original / last committed text for this field
     */
    protected String originalText;

    /**
     * If false, field contents can exceed column width
     */
    protected boolean limitLength = true;

    /**
     * If true, gaining focus selects the whole text.
     */
    protected boolean selectOnFocus = true;

    /**
     * If true, a successful validation from the enter key may transfer focus.
     */
    protected boolean validateOnFocus = true;

    /**
     * True if compact forwarding of keys
     */
    protected boolean forwardKeys = true;

    /**
     * When true, getObject trims surrounding blanks from a modified value and writes the trimmed
     * text back into the field.
     */
    private boolean trimOnCommit = true;

    /**
     * True if contents always converted to all uppercase
     */
    boolean upperCase;

    /**
     * True if the caret and selection work from the right end
     */
    private boolean rightAligned;

    /**
     * Detects reentrant validation
     */
    private boolean validating;

    /**
     * Custom validator list
     */
    private LinkedList validators;

    private Color inactiveBackground;

    /**
     * Enabled state set off the event thread and not yet applied, so isEnabled already reports it;
     * null when nothing is pending.
     */
    private Boolean pendingEnabled;

    /**
     * Shared across all instances and keyed by Font, so it is only touched inside the synchronized
     * measureColumnWidth.
     */
    private static final Map fontWidthCache = new HashMap();

    // Keys removed from the field's input maps.
    private static final KeyStroke[] navigationKeys = new KeyStroke[] {
        KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
        KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
        KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
        KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
        KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK),
        KeyStroke.getKeyStroke(KeyEvent.VK_BEGIN, InputEvent.CTRL_DOWN_MASK),
        KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK),
    };

    /**
     * One verifier and one key listener are shared by every field; they keep no per-field state
     * and take the field from the event.
     */
    private static final InputVerifier verifier = new FieldVerifier();
    private static final KeyListener enterListener = new ValidatingEnterKeyListener();

    public ValidatedTextField(int columns) {
        this(columns, false);
    }

    /**
     * @param upperCase true if field contents always uppercase
     */
    public ValidatedTextField(int columns, boolean upperCase) {
        super(columns);

        // Walks the whole parent chain, because a binding left in any ancestor map would still
        // fire for these keys.
        for (InputMap map = getInputMap(); map != null; map = map.getParent()) {
            for (KeyStroke navKey : navigationKeys) {
                map.remove(navKey);
            }
        }

        this.upperCase = upperCase;
        setInputVerifier(verifier);
        addKeyListener(enterListener);

        // Installed in the constructor so that the caret width follows the font size.
        setCaret(new FontScaledCaret());

        // May be null if the look and feel has no such key; applyEnabled then sets a null
        // background when disabling.
        inactiveBackground = (Color) UIManager.get("TextField.inactiveBackground");
    }

    public void setSelectOnFocus(boolean select) {
        selectOnFocus = select;
    }

    @Override
    public void setOptional(boolean optional) {
        validateOnFocus = optional;
    }

    @Override
    public void setCompact(boolean compact) {
        forwardKeys = compact;
    }

    public void setLimitLength(boolean length) {
        limitLength = length;
    }

    public void setTrimOnCommit(boolean trim) {
        trimOnCommit = trim;
    }

    public void setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    public boolean isRightAligned() {
        return rightAligned;
    }

    /**
     * Model input to only allow a specified number of columns
     */
    @Override
    protected Document createDefaultModel() {
        return new ColumnLimitedDocument(this);
    }

    /**
     * Save the current text value, for later revert operations.
     *
     * @param clear If true then clear saved text, rather than save current value
     */
    public void saveOriginal(boolean clear) {
        // Passing true makes isModified compare against an empty value.
        originalText = clear ? null : getText();
    }

    /**
     * Compares the document with the last saved text; a null saved text counts as empty, so an
     * empty field with no saved text is unmodified.
     */
    public boolean isModified() {
        FilteredDocument doc = (FilteredDocument) getDocument();
        int myLength = doc.getLength();
        int origLength = (originalText == null) ? 0 : originalText.length();
        if (myLength == 0 && origLength == 0) {
            return false;
        }
        // The length check is done first so a differing length avoids building the text string.
        return myLength != origLength || !getText().equals(originalText);
    }

    /**
     * Reverts to previous value.  Method doesn't do anything if the text
     * value isn't modified.
     */
    public void revert() {
        if (isModified()) {
            setText((originalText == null) ? "" : originalText);
        }
    }

    /**
     * True if field is empty or contains only blanks.
     */
    public boolean hasBlankContent() {
        return ((FilteredDocument) getDocument()).isBlank();
    }

    @Override
    public final String getText() {
        return ((FilteredDocument) getDocument()).getTextValue();
    }

    @Override
    public void setText(String text) {
        // Newlines are flattened to spaces because the field holds a single line; "a\nb" becomes
        // "a b".
        if (text != null) {
            text = text.replace('\n', ' ');
        }
        setTextInternal(text);
    }

    /**
     * Also records the new text as the committed value, so a programmatic set never counts as
     * modified.
     */
    protected final void setTextInternal(String text) {
        if (text == null) {
            text = "";
        }
        originalText = text;
        FilteredDocument fDoc = (FilteredDocument) getDocument();
        // Skips the document update only when both the field and the new text are empty, so
        // clearing an empty field fires no document events.
        if (!fDoc.isBlank() || !text.isEmpty()) {
            fDoc.setTextValue(this, text);
        }
    }

    @Override
    protected void processFocusEvent(FocusEvent e) {
        // Temporary focus changes, such as a menu or another window taking focus, neither save nor
        // reset, so uncommitted edits survive them.
        if (!e.isTemporary() && isEditable()) {
            if (e.getID() == FocusEvent.FOCUS_GAINED) {
                // remember original text in case the revert method is used.
                saveOriginal(false);
                if (selectOnFocus) {
                    selectContents();
                }
            } else if (e.getID()  == FocusEvent.FOCUS_LOST) {
                if (rightAligned) {
                    // On focus loss the caret goes to the aligned end so the start of the text, or
                    // the end when right aligned, stays in view.
                    getCaret().setDot(getDocument().getLength());
                } else {
                    getCaret().setDot(0);
                }
            }
        }

        super.processFocusEvent(e);
    }

    /**
     * Also works when not called on the event dispatch thread.
     */
    @Override
    public void selectAll() {
        if (EventQueue.isDispatchThread()) {
            selectContents();
        } else {
            // Off the dispatch thread the selection is deferred, so it takes effect later and not
            // by the time this returns.
            EventQueue.invokeLater(this::selectContents);
        }
    }

    private void selectContents() {
        int length = getDocument().getLength();
        if (length > 0) {
            Caret caret = getCaret();
            // The dot is placed at the far end so the caret rests at the field's aligned side
            // after the selection.
            if (rightAligned) {
                caret.setDot(0);
                caret.moveDot(length);
            } else {
                caret.setDot(length);
                caret.moveDot(0);
            }
        }
    } 
 
    /**
     * Return string value, or null if empty.
     */
    public String getStringValue() {
        return (String) getObject();
    }

    /**
     * Returns String or null if empty.
     */
    @Override
    public Object getObject() {
        String text = getText();

        // Trimming writes back through setText, which also resets the committed value.
        if (trimOnCommit && isModified()) {
            int length = text.length();
            text = text.trim();
            if (text.length() < length) {
                setText(text);
            }
        }

        // An empty or all-blank trimmed value reads as null; an untrimmed field can still return a
        // blank string.
        return text.isEmpty() ? null : text;
    }

    /**
     * @param text May be null
     */
    @Override
    public void setObject(Object text) {
        setText((text == null) ? "" : text.toString());
    }

    /**
     * Validate the contents of this field.
     *
     * @return false if validation failed
     */
    public boolean validate(boolean focusLost) {
        // The validating flag stops a validator that triggers validation again from recursing; a
        // nested call skips the validators and is treated as passed.
        if (validators != null && !validating) {
            try {
                validating = true;

                // Stops at the first validator returning false; each one must return a non-null
                // Boolean or the unboxing throws.
                for (Iterator it = validators.iterator(); it.hasNext(); ) {
                    boolean ok = (Boolean) ((Function) it.next()).apply(focusLost);
                    if (!ok) {
                        return false;
                    }
                }
            } finally {
               validating = false;
            }
        }

        // Only an Enter validation with focusLost true may move focus, and only when the field is
        // optional and currently tracked.
        if (focusLost && validateOnFocus && SwingStyle.isTrackedFocus(this)) {
            SwingStyle.transferFocusLater(this);
        }
        
        return true;
    }

    /**
     * Handle some additional keys.
     */
    @Override
    public void processKeyEvent(KeyEvent e) {
        try {
            // Navigation handling runs first and may consume the event, which keeps the default
            // text editing from seeing it.
            SwingStyle.handleKeyNavigation(e, false, forwardKeys);

            if (!e.isConsumed()) {
                super.processKeyEvent(e);

                // Exactly Ctrl or exactly Meta alone; any extra modifier, such as Shift, skips the
                // revert.
                if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
                    || e.getModifiersEx() == InputEvent.META_DOWN_MASK)
                {
                    int key = e.getKeyCode();
                    if (key == KeyEvent.VK_F11 || key == KeyEvent.VK_Z) {
                        // remove any uncommitted edits
                        revert();  
                    }
                }
            }
        } catch (AssertionError | Exception ex) {
            // Exceptions and assertion failures from key handling are shown to the user instead of
            // escaping the event dispatch thread.
            SwingStyle.showThrowable(this, ex);
        }
    }

    /**
     * Given function takes a boolean param (focusLost) and returns some boolean
     * value, with true indicating success. Validation stops at first false return,
     * and new functions are only called if previous ones return all returned true.
     */
    public void addValidator(Function<Boolean, Boolean> validator) {
        if (validators == null) {
            validators = new LinkedList();
        }
        validators.add(validator);
    }

    @Override
    public boolean isEnabled() {
        Boolean pending = pendingEnabled;
        return (pending != null) ? pending : super.isEnabled();
    }

    @Override
    public void setEnabled(boolean b) {
        if (EventQueue.isDispatchThread()) {
            applyEnabled(b);
        } else {
            // Only the last state set is applied: an older one, applied after it, would report a
            // state already replaced.
            pendingEnabled = b;
            EventQueue.invokeLater(() -> {
                if (Boolean.valueOf(b).equals(pendingEnabled)) {
                    applyEnabled(b);
                }
            });
        }
    }

    private void applyEnabled(boolean b) {
        // clear any selection if disabled
        if (!b) {
            // Collapses the selection at the aligned end, matching where focus loss leaves the
            // caret.
            if (rightAligned) {
                int pos = getDocument().getLength();
                setSelectionStart(pos);
                setSelectionEnd(pos);
            } else {
                setSelectionStart(0);
                setSelectionEnd(0);
            }
        }

        // super methods are called directly, bypassing the thread safe overrides
        super.setBackground(b ? Color.white : inactiveBackground);
        // Cleared first: setEnabled reads isEnabled() to tell whether there is anything to change.
        pendingEnabled = null;
        super.setEnabled(b);
    }

    @Override
    public void setForeground(Color fg) {
        if (EventQueue.isDispatchThread()) {
            super.setForeground(fg);
        } else {
            EventQueue.invokeLater(() -> super.setForeground(fg));
        }
    }

    @Override
    public void setBackground(Color bg) {
        if (EventQueue.isDispatchThread()) {
            super.setBackground(bg);
        } else {
            EventQueue.invokeLater(() -> super.setBackground(bg));
        }
    }
    
    @Override
    public void setDisabledTextColor(Color fg) {
        if (EventQueue.isDispatchThread()) {
            super.setDisabledTextColor(fg);
        } else {
            EventQueue.invokeLater(() -> super.setDisabledTextColor(fg));
        }
    }

    public void setInactiveBackground(Color c) {
         inactiveBackground = c;
    }

    public Color getInactiveBackground() {
        return inactiveBackground;
    }

    @Override
    public void setHorizontalAlignment(int alignment) {
        // Returns at once when unchanged, which avoids queueing a redundant update from other
        // threads.
        if (alignment != getHorizontalAlignment()) {
            if (EventQueue.isDispatchThread()) {
                applyHorizontalAlignment(alignment);
            } else {
                EventQueue.invokeLater(() -> applyHorizontalAlignment(alignment));
            }
        }
    }

    private void applyHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(alignment);
    }

    /**
     * Minimum equals preferred so layouts never shrink the field below its column width.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        adjustPreferredSize(this, dim, getColumnWidth());
        return dim;
    }

    /**
     * Example: for 10 columns at a column width of 7, if measuring gives ceil(10 x 7.4) = 74, the
     * width grows by 74 - 70 = 4 on top of the padding.
     */
    protected static void adjustPreferredSize(JTextField field, Dimension dim, int colWidth) {
        // Add a little padding.
        dim.width += (Diagnostics.isJava9OrLater) ? 2 : 1;
        dim.height++;

        // Use the width measured from the actual font.
        if (Diagnostics.isJava9OrLater && Diagnostics.isWindows) {
            dim.width += measureColumnWidth(field, colWidth) - getColumnPixels(field, colWidth);
        }
    }

    private static int getColumnPixels(JTextField field, int colWidth) {
        return field.getColumns() * colWidth;
    }

    /**
     * Returns the plain column pixels until the field is in a window, so that case caches nothing
     * and is measured again later.
     */
    private static synchronized int measureColumnWidth(JTextField field, int colWidth) {
        Font font = field.getFont();
        Double fontWidth = (Double) fontWidthCache.get(font);

        if (fontWidth == null) {
            // Not in a window yet: use the plain column width.
            if (SwingUtilities.windowForComponent(field) == null) {
                return getColumnPixels(field, colWidth);
            }

            // Average width of an 'm' in this font.
            StringBuilder b = new StringBuilder();
            // Measuring 100 characters and dividing gives a fractional average width that one
            // character's integer width would round away.
            int count = 100;
            for (int i=0; i<count; i++) {
                b.append('m');
            }
            fontWidth = (double) (field.getFontMetrics(font).stringWidth(b.toString())) / count;
            fontWidthCache.put(font, fontWidth);
        }

        return (int) Math.ceil(field.getColumns() * fontWidth);
    }
}
