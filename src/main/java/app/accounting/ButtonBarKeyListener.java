/*
 * Handles Left and Right on a ButtonBar button: focus moves to the nearest enabled button before
 * or after it, found through the button's stored index. At either end, or when no enabled button
 * lies that way, focus stays put. Other keys are ignored.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ButtonBarKeyListener extends KeyAdapter {

  final ButtonBar bar;

  ButtonBarKeyListener(ButtonBar outerInstance) {
    super();
    this.bar = outerInstance;
  }

  @Override
  public void keyPressed(KeyEvent kev) {
    BarButton button = (BarButton) kev.getComponent();

    switch (kev.getKeyCode()) {

      case KeyEvent.VK_LEFT:
        for (int i = button.index - 1; i >= 0; i--) {
          if (bar.buttons[i].isEnabled()) {
            bar.buttons[i].requestFocusInWindow();
            break;
          }
        }
        break;

      case KeyEvent.VK_RIGHT:
        for (int i = button.index + 1; i < bar.buttons.length; i++) {
          if (bar.buttons[i].isEnabled()) {
            bar.buttons[i].requestFocusInWindow();
            break;
          }
        }
        break;

    }

  }

}
