/*
 * Radio-button group that holds one selected value, with an optional caption, and lays its items
 * down or across a GridBagLayout. A hidden OptionItem at position 0 of items stands for "no
 * selection", so public index i lives at items index i + 1 and index -1 means nothing is chosen.
 * Clicks arrive through OptionItem, which updates selectedIndex and then fires action events,
 * change events and validators. setObject and setSelectedIndex are the programmatic path, and they
 * fire change events only. An option whose value is null becomes the default.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionGroup extends JPanel implements Configurable, lib.util.ValueHolder {

  private final ButtonGroup group = new ButtonGroup();
  /**
   * Holds OptionItems, with the hidden item first; each item's index field is its position here
   * minus one.
   */
  final ArrayList items = new ArrayList();
  private final GridBagConstraints constraints = new GridBagConstraints();
  private final boolean vertical;

  /**
   * While true, nothing is picked automatically when no option matches. refresh and some addItem
   * calls switch to picking the first option instead.
   */
  boolean selectDefault = true;
  boolean focusable = false;

  /**
   * Public index of the option whose value is null, or -1 when there is none.
   */
  int defaultIndex = -1;
  int selectedIndex = defaultIndex;

  ArrayList keyFocusListeners;
  private ArrayList actionListeners;
  private ArrayList changeListeners;
  private ArrayList validators;
  private boolean validating;

  /**
   * Both flags are read by OptionItem and OptionItemKeyListener. setOptional sets the first and
   * setCompact sets the second.
   */
  boolean enterAccepts = true;
  boolean verticalNav = true;

  public OptionGroup(String title, boolean vertical) {

    super(new GridBagLayout());
    this.vertical = vertical;

    constraints.anchor = GridBagConstraints.WEST;

    if (title != null) {
      constraints.gridy = constraints.gridx = 0;
      add(new JLabel(title + ' '), constraints);
    }

    // Adds an empty panel far below and to the right with all the spare weight, which pushes the
    // items to the top-left.
    constraints.gridy = constraints.gridx = 100;
    constraints.weighty = constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    add(new JPanel(new BorderLayout()), constraints);
    constraints.fill = GridBagConstraints.NONE;

    // Options start at column 1, row 0, beside the caption, and advance down or across in addItem.
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.weighty = constraints.weightx = 0;

    // hidden item standing for "no selection"
    OptionItem item = new OptionItem(this, null, null);
    item.setVisible(false);

    items.add(item);
    group.add(item);

    if (title != null) {
      setBorder(new LabeledBorder());
    }
  }

  public OptionGroup(boolean vertical) {
    this(null, vertical);
  }

  public OptionGroup(String string) {
    this(null, true);
    setBorder(new LabeledBorder(string));
  }

  @Override
  public void setOptional(boolean flag) {
    enterAccepts = flag;
  }

  @Override
  public void setCompact(boolean flag) {
    verticalNav = flag;
  }

  @Override
  public Component add(String name, Component comp) {
    if (comp == null) {
      addItem(name, comp);
      return null;
    }
    return super.add(name, comp);
  }

  public void addItem(String s, Object obj) {
    OptionItem item = new OptionItem(this, s, obj);
    item.setFont(getFont());
    items.add(item);

    group.add(item);
    add(item, constraints);

    if (vertical) {
      constraints.gridy++;
    } else {
      constraints.gridx++;
    }

    // Only runs while nothing is selected. A null-valued option becomes the default and is
    // selected; for example, as the third option, size 4 gives defaultIndex 2.
    if (getObject() == null) {
      if (obj == null) {
        defaultIndex = items.size() - 2;
        selectedIndex = defaultIndex;
        item.setSelected(true);
      } else if (!selectDefault) {
        setObject((Object) null);
      }
    }
  }

  public void addItem(String s) {
    addItem(s, s);
  }

  @Override
  public void setBackground(Color color) {
    super.setBackground(color);
    // items is null when the JPanel constructor calls this, because field initializers run only
    // after super() returns.
    if (items != null) {
      for (OptionItem item : (ArrayList<OptionItem>) items) {
        item.setBackground(color);
      }
    }
  }

  @Override
  public void setEnabled(final boolean enabled) {
    // Item changes happen on the event thread; from any other thread they are queued.
    if (EventQueue.isDispatchThread()) {
      setItemsEnabled(enabled);
    } else {
      EventQueue.invokeLater(() -> setItemsEnabled(enabled));
    }
  }

  private void setItemsEnabled(boolean enabled) {
    if (items != null) {
      for (OptionItem item : (ArrayList<OptionItem>) items) {
        item.setEnabled(enabled);
      }
    }
  }

  public void refresh() {
    // Turns automatic defaulting off for good, so an empty selection now falls back to the first
    // option.
    selectDefault = false;
    setObject(getObject());
  }

  public int getItemCount() {
    // The hidden "no selection" item is not counted.
    return items.size() - 1;
  }

  public RadioButton getItem(int index) {
    return (RadioButton) items.get(index + 1);
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setSelectedIndex(final int index) {
    selectedIndex = index;
    if (EventQueue.isDispatchThread()) {
      ((OptionItem) items.get(index + 1)).setSelected(true);
    } else {
      EventQueue.invokeLater(() -> {
        if (selectedIndex == index) {
          ((OptionItem) items.get(index + 1)).setSelected(true);
        }
      });
    }
    // Only the tick waits for the event thread: listeners run now, before the caller's next
    // settings, as on the event thread (run later, they undid what a resetRecord set after them).
    fireChangeEvent();
  }

  @Override
  public Object getObject() {
    // With index -1 this reads the hidden item, whose value is null.
    return ((OptionItem) items.get(selectedIndex + 1)).value;
  }

  @Override
  public void setObject(Object newObj) {

    // null means "first option" once defaulting is off and the group has no null-valued option and
    // at least one item.
    if (newObj == null &&
        !selectDefault &&
        defaultIndex == -1 &&
        items.size() > 1) {
      newObj = ((OptionItem) items.get(1)).value;
    }

    // An unchanged value returns early and fires no change event.
    if (lib.util.ObjectUtil.isEqual(getObject(), newObj)) {
      return;
    }

    if (newObj != null) {
      String s = newObj.toString();
      // Matches by equals or by equal toString. For example, a value Integer 5 is found by the
      // string "5". The first match in order wins.
      for (int i = 1; i < items.size(); i++) {
        Object t = ((OptionItem) items.get(i)).value;
        if (t != null && (t.equals(newObj) || t.toString().equals(s))) {
          setSelectedIndex(i - 1);
          return;
        }
      }
    }

    // No match falls back to the null-valued option, or to -1 when there is none.
    setSelectedIndex(defaultIndex);

  }

  @Override
  public void addKeyListener(KeyListener listener) {
    addListenerToItems(listener);
  }

  @Override
  public void addFocusListener(FocusListener listener) {
    addListenerToItems(listener);
  }

  /**
   * The listeners are remembered because OptionItem's constructor attaches them to items added
   * later. Existing items, including the hidden one, get them now.
   */
  private void addListenerToItems(EventListener listener) {
    if (keyFocusListeners == null) {
      keyFocusListeners = new ArrayList();
    }
    keyFocusListeners.add(listener);
    if (items != null) {
      for (OptionItem item : (ArrayList<OptionItem>) items) {
        if (listener instanceof KeyListener) {
          item.addKeyListener((KeyListener) listener);
        } else if (listener instanceof FocusListener) {
          item.addFocusListener((FocusListener) listener);
        } else {
          throw new AssertionError();
        }
      }
    }
  }

  public void addActionListener(ActionListener listener) {
    if (actionListeners == null) {
      actionListeners = new ArrayList();
    }
    actionListeners.add(listener);
  }

  /**
   * Each listener gets its own ActionEvent with id 0 and an empty command, in the order the
   * listeners were added.
   */
  final void fireActionEvent() {
    if (actionListeners != null) {
      for (ActionListener listener :
          (ArrayList<ActionListener>) actionListeners) {
        listener.actionPerformed(new ActionEvent(this, 0, ""));
      }
    }
  }

  public void addChangeListener(ChangeListener cl) {
    if (changeListeners == null) {
      changeListeners = new ArrayList();
    }
    changeListeners.add(cl);
  }

  final void fireChangeEvent() {
    if (changeListeners != null) {
      for (ChangeListener listener :
          (ArrayList<ChangeListener>) changeListeners) {
        listener.stateChanged(new ChangeEvent(this));
      }
    }
  }

  /**
   * Needs at least one option; focus goes to the first one even if it is disabled.
   */
  @Override
  public boolean requestFocusInWindow() {
    return ((OptionItem) items.get(1)).requestFocusInWindow();
  }

  /**
   * Leaves the group from its last item.
   */
  @Override
  public void transferFocus() {
    ((Component) items.get(items.size() - 1)).transferFocus();
  }

  @Override
  public boolean isFocusOwner() {
    for (OptionItem item : (ArrayList<OptionItem>) items) {
      if (item.isFocusOwner()) {
        return true;
      }
    }
    return false;
  }

  public void addValidator(Function function) {
    if (validators == null) {
      validators = new ArrayList();
    }
    validators.add(function);
  }

  final void runValidators() {
    // The validating flag stops a validator from running the chain again if it triggers a
    // selection while it runs.
    if (validators != null && !validating) {
      try {
        validating = true;
        for (Object obj : validators) {
          Function function = (Function) obj;
          // Each validator gets false and must return a Boolean. The first false stops the rest.
          if (!(Boolean) function.apply(false)) {
            break;
          }
        }
      } finally {
        validating = false;
      }
    }
  }

  final String getSeparator() {
    // In a horizontal group each label gets a trailing space that separates it from the next
    // option.
    return vertical ? "" : " ";
  }

}
