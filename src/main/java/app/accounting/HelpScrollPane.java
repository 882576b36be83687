package app.accounting;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Panel con desplazamiento. Los dos enteros son las políticas de las barras de JScrollPane
 * (vertical y horizontal): CountdownDialog pasa (20, 31), vertical si hace falta y nunca
 * horizontal, para que el texto del mensaje se ajuste a su ancho en vez de cortarse.
 */
public class HelpScrollPane extends JScrollPane {

  public HelpScrollPane(Component view) {
    super(view);
    // Each scroll unit moves 16 pixels. Both constructors set this.
    getVerticalScrollBar().setUnitIncrement(16);
  }

  public HelpScrollPane(int verticalPolicy, int horizontalPolicy) {
    super(verticalPolicy, horizontalPolicy);
    getVerticalScrollBar().setUnitIncrement(16);
  }
}
