/*
 * Sets up the database form window with a restore dialog and a user access panel, and provides a
 * factory for a dialog that lists the BDDATOS entries. That dialog orders entries by company,
 * newest year first, and shows the company name looked up from EMPRESAS.
 */
package app.accounting;

public class DatabaseFrame extends FormFrame {

  DatabaseRestoreDialog databasePanel;
  UserAccessPanel sourcePanel;

  public DatabaseFrame(ApplicationWindow mainWindow) {

    super(mainWindow);
    setResizable(true);

    databasePanel = new DatabaseRestoreDialog(this);
    sourcePanel = new UserAccessPanel(this);
    databasePanel.buildLayout();
  }

  public static QueryDialog createDatabaseQuery(ApplicationWindow mainWindow) {
    QueryDialog qd = new QueryDialog(mainWindow, "Bases de datos", mainWindow.getConnection(), "BDDATOS", "ANYO,EMPRESA");
    qd.addColumn("EMPRESA", "", 4, "EMPRESA,ANYO DESC");
    // The company code is looked up in EMPRESAS under the alias E, which is where the E.NOMBRE
    // column below comes from.
    qd.addInputField("EMPRESA", "CODIGO", "EMPRESAS E");
    qd.addLookupField("E.NOMBRE", "Empresa", 40);
    qd.addColumn("ANYO", "Año", 4, "EMPRESA,ANYO DESC");
    qd.addLookup("EMPRESA,E.NOMBRE", "CODIGO,NOMBRE", mainWindow.getSearch("EMPRESAS"));
    return qd;
  }

}
