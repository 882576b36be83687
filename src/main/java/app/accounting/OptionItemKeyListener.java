/*
 * Moves focus between a group's enabled options with the arrow keys, skipping disabled ones and
 * the hidden item at position 0. Focus moves without changing the selection. When no enabled
 * option lies in that direction, Left and Right stay put, while Up and Down leave the group
 * backward or forward.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class OptionItemKeyListener extends KeyAdapter {

  final OptionGroup group;
  final OptionItem item;

  OptionItemKeyListener(OptionItem optionItem, OptionGroup optionGroup) {
    super();
    item = optionItem;
    group = optionGroup;
  }

  @Override
  public void keyPressed(KeyEvent kev) {

    boolean flag = kev.getKeyCode() == KeyEvent.VK_UP
        || kev.getKeyCode() == KeyEvent.VK_DOWN;
    // Up and Down are ignored entirely when the group's verticalNav flag is off.
    if (flag && !item.group.verticalNav) {
      return;
    }
    // The item's position in items: public index 0 is at position 1.
    int j = item.index + 1;

    switch (kev.getKeyCode()) {
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_UP: {
        // Stops at 1 so the hidden item never gets focus.
        for (int i = j - 1; i >= 1; i--) {
          OptionItem ritem = item;
          if ((ritem = (OptionItem) ritem.group.items.get(i)).isEnabled()) {
            ritem.requestFocusInWindow();
            return;
          }
        }
        if (flag) {
          kev.getComponent().transferFocusBackward();
        }
        break;
      }

      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_DOWN: {
        for (int i = j + 1; i < item.group.items.size(); i++) {
          OptionItem ritem = item;
          if ((ritem = (OptionItem) ritem.group.items.get(i)).isEnabled()) {
            ritem.requestFocusInWindow();
            return;
          }
        }
        if (flag) {
          kev.getComponent().transferFocus();
        }
        break;
      }

    }
  }

}
