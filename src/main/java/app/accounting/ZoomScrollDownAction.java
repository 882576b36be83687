/*
 * Key action bound to the Down arrow by ZoomPanel; it moves the vertical bar down by its unit
 * increment, which ZoomPanel sets to 30.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomScrollDownAction extends AbstractAction
  {
    final ZoomPanel panel;


    ZoomScrollDownAction(ZoomPanel panel)
      {
        this.panel = panel;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        panel.verticalBar.setValue(
          panel.verticalBar.getValue() + panel.verticalBar.getUnitIncrement());
      }
  }
