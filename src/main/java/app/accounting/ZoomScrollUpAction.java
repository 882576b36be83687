/*
 * Key action bound to the Up arrow by ZoomPanel; it moves the vertical bar up by its unit
 * increment, which ZoomPanel sets to 30.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomScrollUpAction extends AbstractAction
  {
    final ZoomPanel panel;


    ZoomScrollUpAction(ZoomPanel panel)
      {
        this.panel = panel;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        panel.verticalBar.setValue(
          panel.verticalBar.getValue() - panel.verticalBar.getUnitIncrement());
      }
  }
