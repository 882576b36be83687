/*
 * Radio button for one OptionGroup option; it carries its public index (-1 for the hidden "no
 * selection" item) and its value. Clicks update the group's selection and fire its action events,
 * change events and validators. Key handling lets Enter pass focus on from the group, and a key
 * listener moves focus with the arrows. Every setSelected(true) writes this item's index back to
 * the group.
 */
package app.accounting;

import java.awt.Font;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.UIManager;

class OptionItem extends RadioButton {

  int index;
  Object value;
  final OptionGroup group;

  OptionItem(OptionGroup optionGroup, Object label, Object itemValue) {
    // A null label shows as "null". Only the hidden item is built this way by OptionGroup.
    super((label == null ? "null" : label.toString())   + optionGroup.getSeparator());
    group = optionGroup;
    setFocusPainted(optionGroup.focusable);
    // Read before the group adds this item, so the hidden item gets -1 and the first option gets
    // 0.
    index = optionGroup.items.size() - 1;
    value = itemValue;
    setBackground(optionGroup.getBackground());

    if (label instanceof String) {
      String s = ((String) label).trim();
      if (s.equals("+") || s.equals("-")) {
        // Lone "+" and "-" labels use the text field font.
        setFont((Font) UIManager.get("TextField.font"));
      }
    }

    addActionListener((ev) -> {
      // A click changes the button model directly rather than through setSelected below, so
      // selectedIndex still holds the earlier choice here. When defaulting is on and there is no
      // null-valued option, clicking the chosen item again selects the hidden item, which clears
      // the group.
      if (group.selectedIndex == index &&
          group.selectDefault &&
          group.defaultIndex == -1) {
        ((OptionItem) group.items.get(group.defaultIndex + 1)).setSelected(true);
      } else {
        group.selectedIndex = index;
      }
      group.fireActionEvent();
      group.fireChangeEvent();
      group.runValidators();
    });

    // Drops the component's inherited key bindings, leaving keys to processKeyEvent and the
    // listeners.
    resetKeyboardActions();
    addKeyListener(new OptionItemKeyListener(this, group));

    if (optionGroup.keyFocusListeners != null) {
      for (EventListener listener : (ArrayList<EventListener>) optionGroup.keyFocusListeners) {
        if (listener instanceof KeyListener) {
          addKeyListener((KeyListener) listener);
        } else if (listener instanceof FocusListener) {
          addFocusListener((FocusListener) listener);
        } else {
          throw new AssertionError();
        }
      }
    }
  }

  @Override
  protected void processKeyEvent(KeyEvent kev) {
    if (kev.getID() == KeyEvent.KEY_PRESSED) {
      SwingStyle.setTrackedFocus(null);
    }
    // Enter with no modifiers is consumed on press and release. On press, this item becomes the
    // tracked focus and the group is handed to SwingStyle.transferFocusLater.
    if (kev.getKeyCode() == KeyEvent.VK_ENTER &&
        group.enterAccepts &&
        kev.getModifiersEx() == 0) {
      if (kev.getID() == KeyEvent.KEY_PRESSED) {
        SwingStyle.setTrackedFocus(this);
        SwingStyle.transferFocusLater(group);
      }
      kev.consume();
    } else {
      super.processKeyEvent(kev);
    }
  }

  @Override
  public void setSelected(boolean b) {
    if (b) {
      // Deselecting leaves selectedIndex unchanged; only a selection moves it.
      group.selectedIndex = index;
    }
    super.setSelected(b);
  }

}
