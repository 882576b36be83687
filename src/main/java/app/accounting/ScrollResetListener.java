/*
 * Scrolls a form to the top the first time it becomes visible, clearing the form's firstShow flag
 * so that later shows keep the current scroll position.
 */
package app.accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;

class ScrollResetListener extends ComponentAdapter
{
  final MemoriaPanel memoriaPanel;
  final JScrollBar scrollBar;
  final ScrollFormPanel form;
  
  ScrollResetListener(ScrollFormPanel form, MemoriaPanel memoriaPanel, JScrollBar scrollBar)
  {
    this.form = form;
    this.memoriaPanel = memoriaPanel;
    this.scrollBar = scrollBar;
  }
  
  @Override
  public void componentShown(ComponentEvent event) {
    if (this.form.firstShow) {
      this.form.firstShow = false;
			this.scrollBar.setValue(0);
    }
  }
}
