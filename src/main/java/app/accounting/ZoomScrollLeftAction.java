/*
 * Key action bound to the Left arrow by ZoomPanel; it moves the horizontal bar left by its unit
 * increment, which ZoomPanel sets to 30.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomScrollLeftAction extends AbstractAction
  {
    final ZoomPanel panel;


    ZoomScrollLeftAction(ZoomPanel panel)
      {
        this.panel = panel;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        panel.horizontalBar.setValue(
          panel.horizontalBar.getValue() - panel.horizontalBar.getUnitIncrement());
      }
  }
