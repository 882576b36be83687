/*
 * Shows the menu model as a checkbox tree and keeps the set of menu codes granted to one
 * permission. loadPermissions fills the set from the database, and resetSelection fills it with
 * every code. toggleFocused changes one subtree at a time, and getSelectedMenus reads the set
 * back. Group nodes have no key and take their state from their children, so only keyed nodes are
 * stored. The renderer also records the node and checkbox of the selected row, which is how
 * toggleFocused knows what to change.
 */
package app.accounting;

import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;
import lombok.SneakyThrows;

class MenuPermissionTree {

    private MenuBase model;
    JTree tree;
    /**
     * Holds the codes of keyed menu nodes that are granted; group nodes are never stored here.
     */
    private HashSet selectedMenus;
    /**
     * Set by the renderer while it paints the selected row, and cleared when that row is not a
     * MenuNode.
     */
    private MenuNode focusedNode;
    ObjectCheckBox focusedCheckBox;

    final MenuPermissionsWindow owner;

    MenuPermissionTree(MenuPermissionsWindow menuPermissionsWindow, MenuBase menuModel) {
        owner = menuPermissionsWindow;
        selectedMenus = new HashSet();
        model = menuModel;
        tree = new JTree(menuModel, true);
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        // A row height of zero lets each row take the renderer's preferred height.
        tree.setRowHeight(0);
        tree.setCellRenderer((jTree, tValue, selected, expanded, leaf, row, hasFocus) -> {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panel.setBorder(new EmptyBorder(0, 1, 0, 0));

            if (tValue instanceof MenuNode) {
                MenuNode currentNode = (MenuNode) tValue;
                ObjectCheckBox checkBox = new ObjectCheckBox(" ");
                if (selected) {
                    focusedNode = currentNode;
                    focusedCheckBox = checkBox;
                }

                checkBox.setBorder(null);
                // A partly selected group shows a ticked but disabled checkbox, and an empty group
                // shows an unticked one.
                int mode = selectionState(currentNode);
                checkBox.setBackground(null);
                checkBox.setEnabled(mode != 1);
                checkBox.setSelected(mode != 0);
                panel.add(checkBox);

                JPanel bgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                bgPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
                bgPanel.setBackground(hasFocus ? MenuPermissionsWindow.selectionColor : null);
                bgPanel.add(new JLabel(currentNode.getLabel(), currentNode.getIcon(), 2));
                panel.add(bgPanel);
                panel.setBackground(null);
            } else {
                if (selected) {
                    focusedNode = null;
                    focusedCheckBox = null;
                }
                panel.add(new JLabel(tValue.toString()));
                panel.setBackground(hasFocus ? MenuPermissionsWindow.selectionColor : null);
            }
            return panel;
        });
        tree.addMouseListener(new TreeClickHandler(this, menuPermissionsWindow));
        tree.addKeyListener(new FieldKeyListener(this, menuPermissionsWindow));
    }

    final void toggleFocused() {
        if (focusedNode != null) {
            // A node with nothing selected gets its whole subtree selected, while a partly or
            // fully selected node is cleared. Two presses on a partial group therefore leave it
            // fully selected.
            setSubtreeSelected(focusedNode, selectionState(focusedNode) == 0);
            tree.repaint();
        }
    }

    /**
     * Recurses through keyless group nodes and adds or removes only keyed ones. A keyless node
     * with no children changes nothing.
     */
    private void setSubtreeSelected(MenuNode node, boolean selected) {
        if (node.getKey() == null) {
            Enumeration children = node.children();
            while (children.hasMoreElements()) {
                setSubtreeSelected((MenuNode) children.nextElement(), selected);
            }
        } else if (selected) {
            selectedMenus.add(node.getKey());
        } else {
            selectedMenus.remove(node.getKey());
        }
    }

    // 0: nothing selected, 1: partially selected, 2: fully selected
    private int selectionState(MenuNode node) {
        // Each child counts up to 2. For three children in states 2, 0 and 2 the sum is 4 against
        // a maximum of 6, which gives 1. A group with no children yields 0.
        if (node.getKey() == null) {
            int maxState = 0;
            int stateSum = 0;
            Enumeration children = node.children();
            while (children.hasMoreElements()) {
                maxState += 2;
                stateSum += selectionState((MenuNode) children.nextElement());
            }
            return stateSum == 0 ? 0 : stateSum < maxState ? 1 : 2;
        }
        return selectedMenus.contains(node.getKey()) ? 2 : 0;
    }

    /**
     * SQL errors escape unchecked through SneakyThrows instead of being declared, and the tree is
     * repainted only after a successful load.
     */
    @SneakyThrows
    void loadPermissions(Integer menusPermiso) {
        selectedMenus.clear();
        HashSet set = new HashSet();
        // Every returned CODIGO is remembered in set. Only rows with a non-null L.MENPERMISO mark
        // that code as granted.
        try (PreparedStatement statement = owner.getConnection().prepareStatement("SELECT CODIGO,L.MENPERMISO FROM MENUS,MENLINEAS L WHERE ?*=L.MENPERMISO AND CODIGO*=L.MENU ORDER BY CODIGO")) {
            statement.setFetchSize(1000);
            statement.setObject(1, menusPermiso);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String string = resultSet.getString("CODIGO");
                set.add(string);
                if (resultSet.getObject("L.MENPERMISO") != null) {
                    selectedMenus.add(string);
                }
            }
            Iterator it = model.getMenuCodes().iterator();
            while (it.hasNext()) {
                String next = (String) it.next();
                // Model codes beginning with OPC_ that the query did not return at all are added
                // as granted.
                if (next.startsWith("OPC_") && !set.contains(next)) {
                    selectedMenus.add(next);
                }
            }
        }
        tree.repaint();
    }

    final void resetSelection() {
        selectedMenus.clear();
        Iterator it = model.getMenuCodes().iterator();
        while (it.hasNext()) {
            selectedMenus.add((String) it.next());
        }
        tree.repaint();
    }

    final JComponent createView() {
        return new HelpScrollPane(tree);
    }

    /**
     * Returns a new XArray filled from the set, in the set's unspecified iteration order.
     */
    final XArray getSelectedMenus() {
        XArray array = new XArray();
        array.addAll(selectedMenus);
        return array;
    }
}
