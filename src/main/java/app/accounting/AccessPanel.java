/*
 * Edits a user's access rows, each keyed by user, company and year, shown as a grid above a
 * company and year selector. The constructor binds the company and year fields into the record and
 * primary key, and passes owner.sys as the parent table. Insert and delete both call the
 * USER_ADMIN procedure, with CREATE or DROP. Update only refuses a change to the key. resetRecord
 * clears the year whenever the company is empty.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;

class AccessPanel extends EditTab
{
  private ValidatedTextField empresaField = new IntegerField(4);
  private ValidatedTextField empresaName = new ValidatedTextField(40);
  private ValidatedTextField anioField = new IntegerField(4);
  final UsersFrame owner;

  AccessPanel(UsersFrame owner)
  {
    super(owner, "ACCESOS", "Accesos");
    this.owner = owner;
    setDirtyCheck(false);

    // The key columns USUARIO, EMPRESA and ANYO must match the column list passed to setPrimaryKey
    // just below, in the same order.
    DataRow primaryKey = getRecord();
    primaryKey.addColumn("USUARIO");
    primaryKey.setValueByName("EMPRESA", empresaField);
    primaryKey.setValueByName("ANYO", anioField);
    String searchRefs = "USUARIO,EMPRESA,ANYO";
    setPrimaryKey(searchRefs);
    setParentTable(owner.sys);
    bindRefresh(anioField);
    DataRow values = new DataRow();
    values.setValueByName("EMPRESA", empresaField);
    values.setValueByName("ANYO", anioField);
    showOptionMessage("EMPRESA,ANYO", values, "BDDATOS", "Base de Datos");
    addKeyLookupPair(empresaField, empresaName, "EMPRESAS", "Empresa");
    DataGrid grid = createGrid(7);
    // Both grid columns sort by user, then company, then newest year first.
    grid.addColumn("EMPRESA", "", 4, "USUARIO,EMPRESA,ANYO DESC");
    grid.addLookupColumn(findColumnName(empresaName), "Empresa", 40);
    grid.addColumn("ANYO", "Año", 4, "USUARIO,EMPRESA,ANYO DESC");
  }

  final JPanel buildPanel()
  {
    FormPanel selectorForm = new FormPanel();
    selectorForm.setBorder(new LabeledBorder());
    selectorForm.addRow("Empresa:", empresaField, empresaName);
    selectorForm.addRow("Año:", anioField, new JLabel(IconRegistry.yearIcon));
    owner.addKeyListeners(anioField);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getGrid(), java.awt.BorderLayout.CENTER);
    panel.add(selectorForm, java.awt.BorderLayout.SOUTH);
    return panel;
  }

  @Override
  public void insert()
  {
    executeAction("CREATE");
  }

  @Override
  public void update()
  {
    try
    {
      // No se permite cambiar la clave del registro
      DataRow cs = getSavedData(); // clave actual
      DataRow cn = getRecord(); // clave nueva
      // Any difference between the saved record and the current one is rejected as an
      // SQLException, which is thrown unchecked. When the two match, nothing is executed.
      if (!cs.equals(cn))
        throw new SQLException();
    }
    catch (Throwable e) { throw rethrowUnchecked(e); }
  }

  @Override
  public void deleteRecord()
  {
    executeAction("DROP");
  }
  
  @Override
  public void resetRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  {
    super.resetRecord();
    // A year is kept only together with a company, so when the company is empty the year is
    // cleared as well.
    if (empresaField.getObject() == null)
      anioField.setObject(null);
  }
  

  /** The year closes the key: once typed, the company and year are looked up in BDDATOS. */
  private void bindRefresh(ValidatedTextField field)
  {
    QueryUtil.bindAction(field, this::refreshRelations);
  }

  private void executeAction(String action)
  {
    // The four parameters go in the order action, login, year, company. Each row of the result has
    // its MESSAGE column printed to standard output. Closing the statement also closes its result
    // set.
    try (PreparedStatement ps = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?)"))
    {
      int paramIdx = 1;
      ps.setObject(paramIdx++, action);
      ps.setObject(paramIdx++, owner.sys.loginField.getObject());
      ps.setObject(paramIdx++, anioField.getObject());
      ps.setObject(paramIdx++, empresaField.getObject());
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        System.out.println(rs.getString("MESSAGE"));
    }
    catch (Throwable e) { throw rethrowUnchecked(e); }
  }

  /** Relanza cualquier excepción sin necesidad de declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // The cast to T is erased, so the original exception is thrown unchanged, and callers need no
    // throws clause because T is inferred as unchecked. The RuntimeException return type lets
    // callers write throw, so the compiler sees that the path ends there.
    throw (T) thrown;
  }
}
