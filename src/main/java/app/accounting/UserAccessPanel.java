package app.accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Usuarios con acceso a la base de datos de empresa y ejercicio seleccionada (tabla ACCESOS); las
 * altas y bajas pasan por el procedimiento USER_ADMIN, que también da o quita el permiso en la
 * base de datos.
 */
class UserAccessPanel extends EditTab {

  private ValidatedTextField userField = new ValidatedTextField(40, true);
  final DatabaseFrame owner;

  UserAccessPanel(DatabaseFrame owner) {
    super(owner, "ACCESOS", "Accesos");
    this.owner = owner;
    DataRow rec = getRecord();
    rec.addColumn("EMPRESA");
    rec.addColumn("ANYO");
    rec.setColumn("USUARIO", userField);
    setPrimaryKey("EMPRESA,ANYO,USUARIO");
    setParentTable(owner.databasePanel);
    requireField(userField, "Usuario");
    DataGrid grid = createGrid(7);
    grid.addColumn("USUARIO", "Usuario", 40, "EMPRESA,ANYO,USUARIO");
  }

  final JComponent buildPanel() {
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addFieldWithIcon("Usuario:", userField, IconRegistry.userIcon);
    owner.addKeyListeners(new JComponent[] {userField});
    JPanel view = new JPanel(new BorderLayout());
    view.add(getGrid(), BorderLayout.CENTER);
    view.add(panel, BorderLayout.SOUTH);
    return view;
  }

  @Override
  public void insert() {
    // Rows are added and removed only through USER_ADMIN, which also grants or revokes the
    // permission.
    executeAction("CREATE");
  }

  @Override
  public void update() {
    // Only the key is shown, so there is nothing to change: the row is added or removed.
  }

  @Override
  public void deleteRecord() {
    executeAction("DROP");
  }

  private void executeAction(String action) {
    // Same order as AccessPanel: action, user, year, company.
    try (PreparedStatement ps = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?)")) {
      ps.setObject(1, action);
      // Year and company are read from the database panel when the call runs, not from this
      // record.
      ps.setObject(2, userField.getObject());
      ps.setObject(3, owner.databasePanel.yearField.getObject());
      ps.setObject(4, owner.databasePanel.companyField.getObject());
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        // The procedure's messages go only to standard output.
        System.out.println(rs.getString("MESSAGE"));
      }
    } catch (SQLException e) {
      // SQLException leaves insert and deleteRecord without being declared. The throw keyword only
      // tells the compiler that this call never returns.
      throw rethrowUnchecked(e);
    }
  }

  /** Relanza la excepción sin declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is erased, and T is inferred as RuntimeException at the call site, so the checked
    // exception passes undeclared.
    throw (T) thrown;
  }
}
