/*
 * Mouse listener that toggles the permission tree's focused check box, but only when a click lands
 * inside that box on the clicked row.
 */
package app.accounting;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

class TreeClickHandler extends MouseAdapter {
    final MenuPermissionsWindow owner;
    final MenuPermissionTree panel;

    TreeClickHandler(MenuPermissionTree panel,  MenuPermissionsWindow owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (panel.focusedCheckBox == null)
            return;

        Point p = e.getPoint();
        TreePath path = panel.tree.getPathForLocation(p.x, p.y);
        // A click outside every row gives no path and is ignored.
        if (path == null)
            return;

        Rectangle pathBounds = panel.tree.getPathBounds(path);
        Rectangle checkBounds = panel.focusedCheckBox.getBounds();
        // The point is moved into the row's own coordinates so it compares with the check box
        // bounds; a click at (130,40) on a row at (100,32) becomes (30,8).
        p.x -= pathBounds.x;
        p.y -= pathBounds.y;
        if (checkBounds.contains(p)) {
            panel.toggleFocused();
        }
    }
}
