package app.accounting;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

/**
 * Navigation buttons of a window, for the field that has the focus: on focus a field binding adds
 * its listeners to them and on focus loss it removes them. primary = first, validate = next,
 * refresh = previous, reset = last, extraOne = search, extraTwo = search again and extraThree =
 * open form; the last two are null when the tool bar has no such button. QueryCursor reads
 * ascending with first/previous/seekBefore and descending with last/next/seekAfter, so the
 * bindings' seekBefore (validate) goes to the next button.
 */
public class FormContext {

  /** The listeners of one button. */
  public static final class Slot {
    private final AbstractButton button;

    Slot(AbstractButton button) {
      this.button = button;
    }

    // A ToolBarButton holds one listener at a time and refuses addActionListener.
    public void add(ActionListener listener) {
      // A null button takes the else branch and fails here, not when the Slot is built.
      if (button instanceof ToolBarButton) {
        ((ToolBarButton) button).setActionListener(listener);
      } else {
        button.addActionListener(listener);
      }
    }

    public void remove(ActionListener listener) {
      if (button instanceof ToolBarButton) {
        ((ToolBarButton) button).removeCurrentActionListener(listener);
      } else {
        button.removeActionListener(listener);
      }
    }
  }

  /**
   * extraTwo and extraThree may be null, so callers must check them before add or remove.
   */
  public final Slot primary, validate, refresh, reset, extraOne, extraTwo, extraThree;

  /**
   * All buttons but searchAgain and openForm are wrapped without a null check. A null one fails
   * only when a listener is added or removed.
   */
  public FormContext(AbstractButton first, AbstractButton previous, AbstractButton next, AbstractButton last,
      AbstractButton search, AbstractButton searchAgain, AbstractButton openForm) {
    primary = new Slot(first);
    validate = new Slot(next);
    refresh = new Slot(previous);
    reset = new Slot(last);
    extraOne = new Slot(search);
    extraTwo = searchAgain == null ? null : new Slot(searchAgain);
    extraThree = openForm == null ? null : new Slot(openForm);
  }
}
