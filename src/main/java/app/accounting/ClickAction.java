package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClickAction extends AbstractAction {
  final NavigationToolBar2 toolBar;
  ClickAction(NavigationToolBar2 toolBar) {
    this.toolBar = toolBar;
  }
  @Override
  public void actionPerformed(ActionEvent e) {
    (toolBar.help.isEnabled() ? toolBar.help : toolBar.manual).doClick();
  }
}
