package app.accounting;

import java.awt.Component;

import javax.swing.JSplitPane;

/** Dos paneles separados por una barra móvil: uno sobre otro si vertical, si no lado a lado. */
public class SplitPane extends JSplitPane {

  public SplitPane(boolean vertical, Component first, Component second) {
    super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT, true, first, second);
    // A weight of 0.5 gives each side half of any extra space when the pane is resized.
    setResizeWeight(0.5);
    setBorder(null);
    setOneTouchExpandable(true);
  }
}
