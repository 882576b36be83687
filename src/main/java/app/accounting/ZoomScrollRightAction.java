/*
 * Key action bound to the Right arrow by ZoomPanel; it moves the horizontal bar right by its unit
 * increment, which ZoomPanel sets to 30.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomScrollRightAction extends AbstractAction
  {
    final ZoomPanel panel;


    ZoomScrollRightAction(ZoomPanel panel)
      {
        this.panel = panel;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        panel.horizontalBar.setValue(
          panel.horizontalBar.getValue() + panel.horizontalBar.getUnitIncrement());
      }
  }
