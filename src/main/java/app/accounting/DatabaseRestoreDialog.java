package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Ficha de las bases de datos de empresa y ejercicio (tabla BDDATOS); sólo se consultan, y debajo
 * se mantienen los usuarios con acceso a cada una.
 */
class DatabaseRestoreDialog extends FormTab {

  ValidatedTextField companyField = new IntegerField(4);
  private ValidatedTextField companyName = new ValidatedTextField(40);
  ValidatedTextField yearField = new IntegerField(4);
  final DatabaseFrame owner;

  DatabaseRestoreDialog(DatabaseFrame frame) {
    super(frame, "BDDATOS", "Bases de datos");
    owner = frame;
    // The databases are created and deleted by the company and year processes, not here.
    enableNew(false);
    enableDelete(false);
    DataRow rec = getRecord();
    rec.setColumn("EMPRESA", companyField);
    rec.setColumn("ANYO", yearField);
    setPrimaryKey("EMPRESA,ANYO");
    addKeyLookupPair(companyField, companyName, "EMPRESAS", "Empresa");
  }

  final void buildLayout() {
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addFieldWithExtra("Empresa:", companyField, companyName);
    panel.addFieldWithIcon("Año:", yearField, IconRegistry.yearIcon);
    owner.addKeyListeners(new JComponent[] {companyField, yearField});
    getContentContainer().add(panel, BorderLayout.NORTH);
    getContentContainer().add(owner.sourcePanel.buildPanel(), BorderLayout.CENTER);
  }
}
