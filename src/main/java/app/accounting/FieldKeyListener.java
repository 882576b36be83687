/*
 * Answers each typed key by calling toggleFocused on the held MenuPermissionTree, and keeps the
 * owning MenuPermissionsWindow alongside it.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FieldKeyListener extends KeyAdapter {
    
    FieldKeyListener(MenuPermissionTree recentList, MenuPermissionsWindow searchDialog) {
        this.panel = recentList;
        this.window = searchDialog;
    }
    
    @Override
    public void keyTyped(KeyEvent e) {
        this.panel.toggleFocused();
    }
    
    final MenuPermissionTree panel;
    final MenuPermissionsWindow window;
}
