package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that holds a component and matches the preferred width or height of a partner component.
 */
public class LinkedPanel extends JPanel {
  private JComponent partner;
  private boolean matchWidth;

  /**
   * The partner's preferred size is read on every layout pass, so it follows later changes to the
   * partner.
   */
  public LinkedPanel( JComponent component, JComponent partner, boolean matchWidth ) {
    super(new BorderLayout());
    add(component);
    this.partner = partner;
    this.matchWidth = matchWidth;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // Only one axis is raised, and only up to the partner's size; a larger own size is kept.
    if (matchWidth)
      size.width = Math.max(size.width, partner.getPreferredSize().width);
    else
      size.height = Math.max(size.height, partner.getPreferredSize().height);
    return size;
  }
}
