package app.accounting;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

/**
 * Searches a container, in component order, for the focusable component that follows or precedes
 * a start component. The subtree in {@link #root} (the one already searched, which holds the start
 * component) is skipped and marks the start position; with no root the start component itself
 * marks it. The result is left in {@link #focused}.
 */
class FocusTraverser {

  final Component origin;
  Component root;
  JComponent focused;
  private boolean passed;

  FocusTraverser(Component origin) {
    this.origin = origin;
  }

  static boolean isFocusTarget(Component c) {
    // Panels, labels and scroll parts are never targets, even when focusable; text components
    // count only when editable.
    return c instanceof JComponent && c.isShowing() && c.isEnabled() && c.isFocusable()
        && !(c instanceof JPanel || c instanceof JLabel || c instanceof JScrollPane || c instanceof JViewport
            || c instanceof JScrollBar)
        && (!(c instanceof JTextComponent) || ((JTextComponent) c).isEditable());
  }

  /** Sets focused to the first target after the start position. */
  void focusNext(Component container) {
    // Cleared first so a search that finds nothing leaves focused null.
    focused = null;
    passed = false;
    if (container instanceof Container) {
      walk((Container) container, true);
    }
  }

  /** Sets focused to the last target before the start position. */
  void focusPrevious(Component container) {
    focused = null;
    passed = false;
    if (container instanceof Container) {
      walk((Container) container, false);
    }
  }

  private boolean walk(Container container, boolean forward) {
    for (Component c : container.getComponents()) {
      // The marker subtree is not descended into, so targets inside it are never chosen.
      if (c == (root != null ? root : origin)) {
        // passed is a field, so a marker found in a nested container still counts after the
        // recursion returns to outer levels.
        passed = true;
        if (!forward) {
          // Backwards, the walk stops at the marker and focused holds the last target seen before
          // it.
          return true;
        }
      } else if (isFocusTarget(c)) {
        if (forward && passed) {
          focused = (JComponent) c;
          return true;
        }
        if (!forward) {
          focused = (JComponent) c;
        }
      } else if (c instanceof Container && walk((Container) c, forward)) {
        return true;
      }
    }
    return false;
  }

  /** First (or, with first false, last) target anywhere in the container. */
  JComponent findFocusable(Component root, boolean first) {
    JComponent found = null;
    if (!(root instanceof Container)) {
      return null;
    }
    // With first false, later candidates overwrite earlier ones, so the last one in component
    // order wins.
    for (Component c : ((Container) root).getComponents()) {
      JComponent candidate = isFocusTarget(c) ? (JComponent) c
          : c instanceof Container ? findFocusable((Container) c, first) : null;
      if (candidate != null) {
        found = candidate;
        if (first) {
          break;
        }
      }
    }
    return found;
  }

  JComponent findLastFocusable(Component container) {
    return findFocusable(container, false);
  }
}
