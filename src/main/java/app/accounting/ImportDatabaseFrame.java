package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Pide la empresa de destino y el nombre de la base de datos que se importa.
 */
class ImportDatabaseFrame extends ActionFrame {

  private ValidatedTextField companyCode = new IntegerField(4);
  private ValidatedTextField companyName = new ValidatedTextField(40);
  private ValidatedTextField databaseName = new ValidatedTextField(40, true);
  final ImportDatabaseAction owner;

  ImportDatabaseFrame(ImportDatabaseAction owner) {
    super(owner);
    this.owner = owner;
    // The code field is paired with the name field and looked up in EMPRESAS.
    addCodeLookupPair(companyCode, companyName, "EMPRESAS", "Empresa");
    // Only the code and the database name are required. The company name field is not.
    requireField(companyCode, "Empresa");
    requireField(databaseName, "Base de datos");

    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.addFieldWithExtra("Empresa:", companyCode, companyName);
    panel.addFieldRow("Base de datos:", databaseName);
    panel.addVerticalSpace(2);
    panel.addLabelSpanned("Pulse", 2);
    panel.addIcon(IconRegistry.acceptIcon);
    panel.addLabel("para importar la base de datos.");
    getContentPane().add(panel);
  }

  @Override
  public void execute() {
    // The arguments follow the procedure's order: script, company code, then database name. The
    // window closes right after the task is created.
    new ProcedureTask(owner, "IMPORTAR_BD", owner.scriptPath, companyCode.getObject(),
        databaseName.getObject());
    closeWindow();
  }
}
