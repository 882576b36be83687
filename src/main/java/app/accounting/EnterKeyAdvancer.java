package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/** Enter on the component moves the focus to the first of the targets that can take it. */
class EnterKeyAdvancer extends KeyAdapter {

  final JComponent component;
  final JComponent[] targets;

  EnterKeyAdvancer(JComponent component, JComponent[] targets) {
    this.component = component;
    this.targets = targets;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // Only a bare Enter that no other listener has consumed yet.
    if (e.getKeyCode() != KeyEvent.VK_ENTER || e.getModifiersEx() != 0 || e.isConsumed()) {
      return;
    }
    for (JComponent target : targets) {
      if (FocusTraverser.isFocusTarget(target)) {
        // Consumed only when a target can take the focus; otherwise Enter goes on to other
        // handlers.
        e.consume();
        SwingStyle.requestFocusLater(target);
        return;
      }
    }
  }
}
