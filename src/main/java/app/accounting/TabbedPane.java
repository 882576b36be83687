package app.accounting;

import java.awt.Component;

import javax.swing.JTabbedPane;

/** Pestañas; la pestaña de un componente se activa o desactiva con él. */
public class TabbedPane extends JTabbedPane {

  public void setComponentEnabled(Component component, boolean enabled) {
    int index = indexOfComponent(component);
    // A component that has no tab gives -1 and is ignored, not reported.
    if (index >= 0) {
      setEnabledAt(index, enabled);
    }
  }
}
