/*
 * Key action bound to End by ZoomPanel; it scrolls the panel's vertical bar to the bottom.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollEndAction extends AbstractAction
  {
    final ZoomPanel panel;


    ScrollEndAction(ZoomPanel panel)
      {
        this.panel = panel;
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        // JScrollBar clamps the value to its range, so any value above it lands at the bottom.
        panel.verticalBar.setValue(10000);
      }
  }
