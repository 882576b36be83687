package app.accounting;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/** Focus order of the panels that use SwingStyle.enableFocusCycle: component order. */
class FocusOrderPolicy extends FocusTraversalPolicy {

  /**
   * The root is ignored; the next and previous components come from SwingStyle searching outward
   * from c.
   */
  @Override
  public Component getComponentAfter(Container root, Component c) {
    return SwingStyle.findFocusTarget(c);
  }

  @Override
  public Component getComponentBefore(Container root, Component c) {
    return SwingStyle.findFocusContainer(c);
  }

  @Override
  public Component getFirstComponent(Container root) {
    return new FocusTraverser(root).findFocusable(root, true);
  }

  @Override
  public Component getLastComponent(Container root) {
    return new FocusTraverser(root).findLastFocusable(root);
  }

  /**
   * Focus entering the root lands on its first target.
   */
  @Override
  public Component getDefaultComponent(Container root) {
    return getFirstComponent(root);
  }
}
