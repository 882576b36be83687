/*
 * Keeps a form's fields panel exactly as wide as the scroll pane's viewport on every resize while
 * keeping its current height, so rows fit the visible width instead of overflowing it.
 */
package app.accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ViewportResizeListener extends ComponentAdapter
{
  final MemoriaPanel memoriaPanel;
  final ScrollFormPanel form;
  
  ViewportResizeListener(ScrollFormPanel form, MemoriaPanel memoriaPanel)
  {
    this.form = form;
    this.memoriaPanel = memoriaPanel;
  }
  
  @Override
  public void componentResized(ComponentEvent event) { this.form.fieldsPanel.setSize(this.form.scrollPane.getViewport().getWidth(), this.form.fieldsPanel.getHeight());
  }
}
