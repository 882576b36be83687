/*
 * Turns an unmodified Enter key press that is not yet consumed into a click on the dialog's accept
 * button, consuming the event first.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyListener extends KeyAdapter {

  EnterKeyListener(DataEntryDialog dialog)
      {this.dialog = dialog;}

  final DataEntryDialog dialog;

  @Override
  public void keyPressed(KeyEvent e) {
    if (!e.isConsumed())
      if (e.getModifiersEx() == 0 && e.getKeyCode() == KeyEvent.VK_ENTER) {
        e.consume();
        dialog.clickAccept();
      }
  }

}
