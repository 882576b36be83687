package app.accounting;

import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Repaint manager that moves repaint and revalidation requests made off the event thread onto
 * it, so that look and feel colours are never painted half-changed.
 */
class ThemeRepaintManager extends RepaintManager {

  @Override
  public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
    if (EventQueue.isDispatchThread()) {
      super.addDirtyRegion(c, x, y, w, h);
    } else {
      // Requests made off the event thread reach the superclass later, on the event thread, in the
      // order they were posted.
      EventQueue.invokeLater(() -> super.addDirtyRegion(c, x, y, w, h));
    }
  }

  @Override
  public void addInvalidComponent(JComponent c) {
    if (EventQueue.isDispatchThread()) {
      super.addInvalidComponent(c);
    } else {
      EventQueue.invokeLater(() -> super.addInvalidComponent(c));
    }
  }
}
