/*
 * Key action bound to Home by ZoomPanel; it scrolls the panel's vertical bar back to its top
 * position.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollHomeAction extends AbstractAction
  {
    final ZoomPanel panel;


    ScrollHomeAction(ZoomPanel panel)
      {
        this.panel = panel;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        panel.verticalBar.setValue(0);
      }
  }
