package app.accounting;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A panel that stacks its components in a single column (vertical) or a
 * single row, using the given weight along the stacking direction.
 */
public class LinearPanel extends JPanel {

  private final boolean vertical;

  public LinearPanel(boolean vertical) {
    super(new GridBagLayout());
    this.vertical = vertical;
  }

  /**
   * Each component goes in the next cell along the stacking direction; it fills its cell and the
   * other axis always gets weight 1.
   */
  @Override
  public Component add(Component component, int weight) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.BOTH;

    if (vertical) {
      gbc.gridx = 0;
      // The next row index equals the current count, so components added through other add methods
      // shift this numbering.
      gbc.gridy = getComponentCount();
      gbc.weightx = 1;
      gbc.weighty = weight;
    } else {
      gbc.gridx = getComponentCount();
      gbc.gridy = 0;
      gbc.weightx = weight;
      gbc.weighty = 1;
    }

    add(component, gbc);
    return component;
  }

  @Override
  public Component add(Component component) {
    return add(component, 0);
  }

}
