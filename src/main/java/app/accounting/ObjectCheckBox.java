/*
 * Check box that holds a Boolean value for ValueHolder. setOptional and setCompact switch Enter
 * and arrow-key navigation, which SwingStyle applies before default key handling. setText,
 * setEnabled and setSelected are safe to call off the event thread. Off that thread, setSelected
 * stores the value in pendingSelected, notifies item listeners at once and queues the visible
 * change. isSelected reports the pending value until it is applied. fireItemStateChanged
 * suppresses the second notification while a value is pending.
 */
package app.accounting;

import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.border.EmptyBorder;

import lib.util.ValueHolder;

public class ObjectCheckBox extends JCheckBox implements Configurable, ValueHolder {
    /**
     * handleEnter is set by setOptional and handleArrows by setCompact; both are passed to
     * SwingStyle's key navigation.
     */
    private boolean handleEnter = true, handleArrows = true;
    /**
     * Non-null only between an off-thread setSelected and the queued task that applies it.
     */
    private Boolean pendingSelected;

    public ObjectCheckBox() {
        initBorder();
    }

    public ObjectCheckBox(String label) {
        super(label);
        initBorder();
    }

    private void initBorder() {
        setBorder(new EmptyBorder(1, 0, 1, 2));
    }

    @Override
    public void setText(String s) {
        if (EventQueue.isDispatchThread()) {
            super.setText(s);
        } else {
            EventQueue.invokeLater(() -> super.setText(s));
        }
    }

    @Override
    public void setOptional(boolean b) {
        handleEnter = b;
    }

    @Override
    public void setCompact(boolean b) {
        handleArrows = b;
    }

    @Override
    protected void processKeyEvent(KeyEvent kev) {
        try {
            SwingStyle.handleKeyNavigation(kev, handleEnter, handleArrows);
            if (!kev.isConsumed()) {
                super.processKeyEvent(kev);
            }
        } catch (AssertionError | Exception ex) {
            // Errors from navigation or default handling are shown through SwingStyle instead of
            // propagating out of event dispatch.
            SwingStyle.showThrowable(this, ex);
        }
    }

    @Override
    public Object getObject() {
        return isSelected();
    }

    @Override
    public void setObject(Object value) {
        // Null and false both clear the tick.
        setSelected((value != null) && (Boolean) value);
    }

    @Override
    public boolean isSelected() {
        Boolean pending = pendingSelected;
        return (pending != null) ? pending : super.isSelected();
    }

    @Override
    public void setSelected(boolean b) {
        if (EventQueue.isDispatchThread()) {
            applySelected(b);
        } else {
            // The listeners hear of the change now, as on the event thread (told when the tick is
            // shown, they undid what a resetRecord set after it); only the last tick set is shown.
            boolean changed = isSelected() != b;
            pendingSelected = b;
            if (changed) {
                super.fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this,
                    b ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            }
            EventQueue.invokeLater(() -> {
                // Example: a thread sets true, then false. The first queued task sees pending
                // false and skips; the second applies false, so only the last value is shown.
                if (Boolean.valueOf(b).equals(pendingSelected)) {
                    applySelected(b);
                }
            });
        }
    }

    @Override
    protected void fireItemStateChanged(ItemEvent event) {
        // A tick set off the event thread told its listeners when it was set.
        if (pendingSelected == null) {
            super.fireItemStateChanged(event);
        }
    }

    private void applySelected(boolean b) {
        // pendingSelected is still set during super.setSelected, so the event fired there is
        // suppressed; clearing it first would notify the listeners a second time.
        super.setSelected(b);
        pendingSelected = null;
    }

    @Override
    public void setEnabled(boolean b) {
        if (EventQueue.isDispatchThread()) {
            super.setEnabled(b);
        } else {
            EventQueue.invokeLater(() -> super.setEnabled(b));
        }
    }
}
