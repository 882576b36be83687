/*
 * Builds a Swing tree of menu entries in which each node adds itself to its parent's child list
 * when it is created. Roots and branches carry a label and a child list; leaves carry a key, label
 * and icon but no child list, which makes them refuse children.
 */
package app.accounting;

public class MenuNode implements javax.swing.tree.TreeNode {

  /**
   * Held through a WeakReference, so getParent can return null once nothing else holds the parent
   * strongly.
   */
  private java.lang.ref.WeakReference parent;

  private String key;

  private String label;

  private javax.swing.Icon icon;

  private java.util.ArrayList children;

  MenuNode(String l) {
    label = l;
    children = new java.util.ArrayList();
  }

  MenuNode(MenuNode p, String l) {
    parent = new java.lang.ref.WeakReference(p);

    p.children.add(this);
    
    label = l;
    children = new java.util.ArrayList();
  }

  MenuNode(MenuNode p, String k, String l, javax.swing.Icon i) {
    parent = new java.lang.ref.WeakReference(p);

    // Children keep their insertion order, which getChildAt and getIndex rely on.
    p.children.add(this);

    key = k;
    label = l;
    icon = i;
  }

  
  public String getKey() {
    return key;
  }
  
  public String getLabel() {
    return label;
  }
  
  public javax.swing.Icon getIcon() {
    return icon;
  }

  @Override
  public javax.swing.tree.TreeNode getChildAt(int childIndex) {
    return (javax.swing.tree.TreeNode) children.get(childIndex);
  }
  
  @Override
  public int getChildCount() {
    return children == null ? 0 : children.size();
  }

  @Override
  public javax.swing.tree.TreeNode getParent() {
    // A root, whose parent reference is never set, has no parent.
    return parent == null ? null : (javax.swing.tree.TreeNode) parent.get();
  }
  
  @Override
  public int getIndex(javax.swing.tree.TreeNode node) {
    return children.indexOf((MenuNode) node);
  }


  @Override
  public boolean getAllowsChildren() {
    return children != null;
  }

  @Override
  public boolean isLeaf() {
    return children == null || children.isEmpty();
  }
  
  
  @Override
  public java.util.Enumeration children() {
    return new ChildEnumeration(this, children.iterator());
  }

  @Override
  public String toString() {
    return label;
  }


}
