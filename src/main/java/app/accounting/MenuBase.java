package app.accounting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Menu tree of the program as data: top-level menus, submenus and keyed entries. Each entry has a
 * menu code made of its kind prefix (FRM_ form, INF_ report, PRO_ process) and its key in upper
 * case; these are the codes of table MENUS and the names that menu permissions revoke. It is also
 * the invisible root of the permission tree.
 */
public class MenuBase implements TreeNode {

  /**
   * Holds only top-level menus. Submenus are kept neither here nor in nodes, so find can never
   * return a submenu.
   */
  private final ArrayList roots = new ArrayList();
  private final Map nodes = new HashMap();

  /** Adds a top-level menu. */
  protected MenuNode createMenu(String label) {
    MenuNode menu = new MenuNode(label);
    roots.add(menu);
    return menu;
  }

  protected MenuNode addSubmenu(MenuNode parent, String label) {
    return new MenuNode(parent, label);
  }

  private MenuNode addEntry(MenuNode parent, String prefix, String key, String label, Icon icon) {
    // Keys are upper-cased here and in find, so lookups ignore the case of the key.
    String code = prefix + key.toUpperCase();
    MenuNode node = new MenuNode(parent, code, label, icon);
    // A key that appears twice (e.g. in two submenus) keeps its first label and icon.
    nodes.putIfAbsent(code, node);
    // For a repeated code, this returned node is not the one that formNode, reportNode or
    // processNode return.
    return node;
  }

  protected MenuNode addItem(MenuNode parent, String key, String label) {
    return addItem(parent, key, label, IconRegistry.formIcon);
  }

  protected MenuNode addItem(MenuNode parent, String key, String label, Icon icon) {
    return addEntry(parent, "FRM_", key, label, icon);
  }

  protected MenuNode addReportItem(MenuNode parent, String key, String label) {
    return addReportItem(parent, key, label, IconRegistry.reportIcon);
  }

  protected MenuNode addReportItem(MenuNode parent, String key, String label, Icon icon) {
    return addEntry(parent, "INF_", key, label, icon);
  }

  protected MenuNode addProcessItem(MenuNode parent, String key, String label) {
    return addProcessItem(parent, key, label, IconRegistry.processIcon);
  }

  protected MenuNode addProcessItem(MenuNode parent, String key, String label, Icon icon) {
    return addEntry(parent, "PRO_", key, label, icon);
  }

  private MenuNode find(String prefix, String key) {
    MenuNode node = (MenuNode) nodes.get(prefix + key.toUpperCase());
    // An unknown key throws instead of returning null.
    if (node == null) {
      throw new IllegalArgumentException("Opción de menú desconocida: " + prefix + key);
    }
    return node;
  }

  public MenuNode formNode(String key) {
    return find("FRM_", key);
  }

  public MenuNode reportNode(String key) {
    return find("INF_", key);
  }

  public MenuNode processNode(String key) {
    return find("PRO_", key);
  }

  /** Codes of every entry, as kept in table MENUS. */
  public Set<String> getMenuCodes() {
    // Returns a sorted copy, so changing it leaves the registered entries untouched.
    return new TreeSet<String>(nodes.keySet());
  }

  @Override
  public TreeNode getChildAt(int childIndex) {
    return (TreeNode) roots.get(childIndex);
  }

  @Override
  public int getChildCount() {
    return roots.size();
  }

  @Override
  public TreeNode getParent() {
    // This is the root of the tree, so it has no parent.
    return null;
  }

  @Override
  public int getIndex(TreeNode node) {
    return roots.indexOf(node);
  }

  @Override
  public boolean getAllowsChildren() {
    return true;
  }

  @Override
  public boolean isLeaf() {
    // It is a leaf only until the first top-level menu is added.
    return roots.isEmpty();
  }

  @Override
  public Enumeration children() {
    return new MenuNodeEnumeration(this, roots.iterator());
  }
}
