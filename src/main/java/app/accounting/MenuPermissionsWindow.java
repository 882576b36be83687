package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Mantenimiento de permisos de menús: cada permiso (tabla MENPERMISOS) marca en el árbol de menús
 * las opciones que permite; se guardan como líneas MENLINEAS mediante FRM_MENPERMISOS.
 */
public class MenuPermissionsWindow extends FormFrame {

  /**
   * Taken from the look and feel. UIManager returns null when the key is absent.
   */
  static final Color selectionColor = UIManager.getColor("Tree.selectionBackground");

  private IntegerField codeField = new IntegerField(6);
  private ValidatedTextField nameField = new ValidatedTextField(40);
  final MenuPermissionTree permissions;

  public MenuPermissionsWindow(ApplicationWindow owner, MenuBase menus) {
    super(owner);
    setResizable(true);
    // Created before the tab, because the tab's callbacks below use it.
    permissions = new MenuPermissionTree(this, menus);
    FormTab tab = new FormTab(this, "MENPERMISOS", "Permisos de menús") {
      @Override
      public void afterLoad() {
        // Reloads the checked entries for the code of the record just read.
        permissions.loadPermissions((Integer) codeField.getObject());
      }

      @Override
      public void onReset() {
        // A new permission starts with every menu allowed.
        permissions.resetSelection();
      }

      // The checked entries travel with the write, as FRM_MENPERMISOS's user data.
      @Override
      public void persist() throws java.io.EOFException, java.io.FileNotFoundException,
          java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException {
        setExtraData(permissions.getSelectedMenus());
        super.persist();
      }
    };
    DataRow row = tab.getRecord();
    row.setColumn("CODIGO", codeField);
    row.setColumn("NOMBRE", nameField);
    tab.setPrimaryKey("CODIGO");
    tab.setProcedureName("FRM_MENPERMISOS");
    tab.requireField(nameField, "Nombre");

    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addFieldRow("Código:", codeField);
    panel.addFieldRow("Nombre:", nameField);
    addKeyListeners(new JComponent[] {codeField});
    getContentPane().add(panel, BorderLayout.NORTH);
    getContentPane().add(permissions.createView(), BorderLayout.CENTER);
  }

  public static QueryDialog createDescriptor(ApplicationWindow owner) {
    // 6 and 40 match the sizes given to codeField and nameField.
    return new QueryDialog(owner, "Permisos de menús", "MENPERMISOS", 6, 40);
  }
}
