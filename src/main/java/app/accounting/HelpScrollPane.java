package app.accounting;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/** Panel con desplazamiento; con filas y columnas, su tamaño preferido es el de ese texto. */
public class HelpScrollPane extends JScrollPane {

  private int rows, columns;

  public HelpScrollPane(Component view) {
    super(view);
    getVerticalScrollBar().setUnitIncrement(16);
  }

  public HelpScrollPane(int rows, int columns) {
    this.rows = rows;
    this.columns = columns;
    getVerticalScrollBar().setUnitIncrement(16);
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    if (rows > 0 && getViewport().getView() != null) {
      // The view's own size, but at most the given number of text rows and columns.
      java.awt.FontMetrics fm = getFontMetrics(getViewport().getView().getFont());
      int w = columns * fm.charWidth('m') + getVerticalScrollBar().getPreferredSize().width;
      int h = rows * fm.getHeight();
      size = new Dimension(Math.min(size.width, w + 4), Math.min(size.height, h + 4));
    }
    return size;
  }
}
