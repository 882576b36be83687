/*
 * Combo box that maps each displayed string to a value kept at the same index in a parallel
 * XArray, and exposes the selected value through ValueHolder. Entries are added only with
 * addValueItem or add(String, null); the other add, insert and remove methods throw. Off the event
 * thread, a selection is stored as pendingIndex and applied later, and getObject reads it first.
 * Key bindings turn Enter and the arrow keys into Tab events. Validators run in tryCommit, which
 * the shared key listener calls on Enter and the shared input verifier calls when focus leaves.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedList;
import java.util.function.Function;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.XArray;

public class ObjectComboBox extends JComboBox implements Configurable, ValueHolder {
    /**
     * validating is true while the validators run, which keeps tryCommit from starting them again.
     */
    private boolean handleEnter = true, handleArrows = true, validating = false;
    /**
     * Functions that take the commit direction as a Boolean and return a Boolean.
     */
    private LinkedList validators;
    // values kept in parallel with the strings shown in the drop-down box
    private XArray values = new XArray();
    // index requested outside the event thread and not yet applied
    private Integer pendingIndex;

    /**
     * Read once at class load; only with the cross-platform look and feel do combos get the custom
     * UI and renderer.
     */
    private static final boolean useCustomUi = SwingStyle.isCrossPlatformLookAndFeel();
    static final Border popupBorder = new MatteBorder(1, 1, 1, 1, Color.gray);
    /**
     * One verifier and one key listener are shared by all combos; both take the combo from their
     * arguments.
     */
    private static final InputVerifier verifier = new ComboInputVerifier();
    private static final KeyListener keyListener = new ComboKeyListener();

    public ObjectComboBox() {
        if (useCustomUi) {
            setUI(new ComboUi());
            setRenderer(new ComboRenderer());
        }
        setInputVerifier(verifier);
        addKeyListener(keyListener);
    }

    public void addValueItem(String string, Object value) {
        addEntry(string, value);
    }

    // a null component adds an entry with a null value
    @Override
    public Component add(String string, Component val) {
        if (val == null) {
            addEntry(string, null);
        } else {
            super.add(string, val);
        }
        // The contents changed, so a queued index is no longer reported by getObject.
        pendingIndex = null;
        return val;
    }

    private void addEntry(String string, Object value) {
        // Example: addValueItem("A", 1) and addValueItem("B", 2) give items 0 and 1 with values
        // [1, 2]; selecting index 1 makes getObject return 2.
        pendingIndex = null;
        // Each entry is its own item showing the string, so the selected index is found by the
        // entry itself and not by the first entry with an equal string.
        super.addItem(new Object() {
            @Override
            public String toString() {
                return string;
            }
        });
        values.add(value);
        // Selecting the first entry means a filled combo does not start without a selection.
        if (values.size() == 1) {
            setSelectedIndex(0);
        }
    }

    public void addItemUnsupported(String item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAllItems() {
        // Items and values are cleared together, which keeps their indexes parallel.
        super.removeAllItems();
        values.clear();
        pendingIndex = null;
    }

    @Override
    public void removeItem(Object itemObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItemAt(int at) {
        throw new UnsupportedOperationException();
    }

    public void insertStringAt(String item, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOptional(boolean b) {
        handleEnter = b;
    }

    @Override
    public void setCompact(boolean b) {
        handleArrows = b;
    }

    // with the popup closed and no modifiers, Enter and Down act as Tab, Up as Shift+Tab,
    //  and Space opens the popup
    @Override
    protected boolean processKeyBinding(KeyStroke stroke, KeyEvent kev, int condition, boolean pressed) {
        // With the popup open or any modifier held, keys get the default handling.
        if (isPopupVisible() || (kev.getModifiersEx() != 0)) {
            return super.processKeyBinding(stroke, kev, condition, pressed);
        }
        // The Tab events are posted to the system queue and dispatched after this event; returning
        // false skips the default handling of the original key.
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        switch (kev.getKeyCode()) {
            case KeyEvent.VK_SPACE:
                setPopupVisible(true);
                return false;
            case KeyEvent.VK_ENTER:
                if (handleEnter) {
                    queue.postEvent(new KeyEvent((Component) kev.getSource(), kev.getID(),
                            kev.getWhen(), 0, KeyEvent.VK_TAB, kev.getKeyChar()));
                }
                return false;
            case KeyEvent.VK_UP:
                if (handleArrows) {
                    queue.postEvent(new KeyEvent((Component) kev.getSource(), kev.getID(),
                            kev.getWhen(), KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, kev.getKeyChar()));
                }
                return false;
            case KeyEvent.VK_DOWN:
                if (handleArrows) {
                    queue.postEvent(new KeyEvent((Component) kev.getSource(), kev.getID(),
                            kev.getWhen(), 0, KeyEvent.VK_TAB, kev.getKeyChar()));
                }
                return false;
        }
        return super.processKeyBinding(stroke, kev, condition, pressed);
    }

    @Override
    public Object getObject() {
        // The pending index is read first, so a selection made off the event thread reads back at
        // once.
        Integer index = pendingIndex;
        if (index == null) {
            index = getSelectedIndex();
        }
        Object value;
        // No selection (-1) or no entries gives null.
        if ((index == -1) || values.isEmpty()) {
            value = null;
        } else {
            value = values.get(index);
        }
        return value;
    }

    // selects the entry holding the given value; an unknown non-null value is rejected,
    //  null falls back to the first entry
    @Override
    public void setObject(Object object) {
        // Selecting a value that is already selected does nothing.
        if (ObjectUtil.equal(getObject(), object)) {
            return;
        }
        for (int index = 0; index < values.size(); index++) {
            if (ObjectUtil.equal(values.get(index), object)) {
                setSelectedIndex(index);
                return;
            }
        }
        // Example: with values [1, 2], setObject(3) throws, and setObject(null) selects index 0
        // because no entry holds null.
        if (object != null) {
            throw new IllegalArgumentException();
        }
        setSelectedIndex(0);
    }

    @Override
    public void setSelectedIndex(int index) {
        if (EventQueue.isDispatchThread()) {
            selectIndexNow(index);
        } else {
            // Each queued task applies its own index in order, so the last request wins.
            pendingIndex = index;
            EventQueue.invokeLater(() -> selectIndexNow(index));
        }
    }

    private void selectIndexNow(int index) {
        super.setSelectedIndex(index);
        pendingIndex = null;
    }

    // validators get the commit direction and return false to reject the commit
    public void addValidator(Function func) {
        // The list is created on the first call.
        if (validators == null) {
            validators = new LinkedList();
        }
        validators.add(func);
    }

    // runs the validators (not reentrantly); a forward commit then moves the focus on
    public boolean tryCommit(boolean forward) {
        // Validators run in order and the first false rejects the commit. A nested call made while
        // they run skips validation and goes on to the focus step.
        if ((validators != null) && !validating) {
            try {
                validating = true;
                for (Object func : validators) {
                    if (!(Boolean) ((Function) func).apply(forward)) {
                        return false;
                    }
                }
            } finally {
                validating = false;
            }
        }
        // Focus moves on only for a forward commit with Enter handling on, and only when this
        // combo is SwingStyle's tracked focus.
        if (forward && handleEnter) {
            if (SwingStyle.isTrackedFocus(this)) {
                SwingStyle.transferFocusLater(this);
            }
        }
        return true;
    }

    @Override
    public void setEnabled(boolean b) {
        if (EventQueue.isDispatchThread()) {
            super.setEnabled(b);
        } else {
            EventQueue.invokeLater(() -> super.setEnabled(b));
        }
    }

    @Override
    public void insertItemAt(Object item, int index) {
        // The cast runs first, so a non-String item throws ClassCastException instead of
        // UnsupportedOperationException.
        insertStringAt((String) item, index);
    }

    @Override
    public void addItem(Object item) {
        addItemUnsupported((String) item);
    }
}
