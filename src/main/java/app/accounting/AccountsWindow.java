/*
 * Opens a resizable form frame laid out by CuentasForm, and builds a QueryDialog titled Cuentas
 * over CUENTAS, with an editable code column and a name lookup column.
 */
package app.accounting;

@SuppressWarnings("serial")
public class AccountsWindow
    extends FormFrame {

  public AccountsWindow(ApplicationWindow ownerWindow) {
    super(ownerWindow);
    new CuentasForm(this).buildLayout();
    setResizable(true);
  }

  public static QueryDialog createAccountsTable(ApplicationWindow ownerWindow) {
    QueryDialog qd = new QueryDialog(ownerWindow, "Cuentas", "CUENTAS", "CODIGO");
    qd.addEditableColumn("CODIGO", "Cód.", 4, "CODIGO");
    qd.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
    return qd;
  }
}
