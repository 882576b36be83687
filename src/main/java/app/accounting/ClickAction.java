/*
 * Keyboard action that clicks the help button when it is enabled, or else the manual button.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClickAction extends AbstractAction {
  final MainToolBar toolBar;
  ClickAction(MainToolBar toolBar) {
    this.toolBar = toolBar;
  }
  @Override
  public void actionPerformed(ActionEvent e) {
    (toolBar.help.isEnabled() ? toolBar.help : toolBar.manual).doClick();
  }
}
