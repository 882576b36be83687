package app.accounting;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

/** Drop-down rows of the combos with the program's own look: padded, with its selection colour. */
class ComboRenderer extends DefaultListCellRenderer {

  private static final EmptyBorder padding = new EmptyBorder(1, 4, 1, 4);

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
      boolean focused) {
    // The superclass call sets the text and default colours first. Only the border and selection
    // colours are overridden here.
    super.getListCellRendererComponent(list, value, index, selected, focused);
    setBorder(padding);
    // Unselected rows keep the colours the superclass chose.
    if (selected) {
      setBackground(SwingStyle.selectionBackground);
      setForeground(SwingStyle.textColor);
    }
    return this;
  }
}
