/*
 * Maintenance window for TIPOSRET withholding types, each holding a code, a name, a percentage, a
 * ledger account and a flag for the 347 return, all bound to one plain FormTab. The static
 * createTypeList builds the matching query list with the same table and widths 2 and 30 as the
 * code and name fields.
 */
package app.accounting;

import javax.swing.JComponent;

/// Formulario para mantenimiento de los tipos de retenciones tributarias.
///
public class WithholdingTypesFrame extends FormFrame {

  private ValidatedTextField codeField = new IntegerField(2);
  private ValidatedTextField nameField = new ValidatedTextField(30);
  private ValidatedTextField percentField = new DecimalField(4, 2);
  private ValidatedTextField accountField;
  private ValidatedTextField accountNameField = new ValidatedTextField(40);
  private ObjectCheckBox include347Check = new ObjectCheckBox("Incluir en liquidación 347");


  /// Crea una lista de tipos de retenciones tributarias.
  ///
  public static QueryDialog createTypeList(final ApplicationWindow mainWindow) {
    final QueryDialog typeList = new QueryDialog(mainWindow, "Tipos de retención", "TIPOSRET", 2, 30);
    return typeList;
  }


  public WithholdingTypesFrame(final ApplicationWindow mainWindow, final CompanySettings config) {
    super(mainWindow);
    setFrameIcon(IconRegistry.frameIcon);

    // The account field needs the company settings, so it is created in the constructor rather
    // than at its declaration like the other fields.
    accountField = new AccountField(config);

    // Configurar la tabla
    final FormTab formTab = new FormTab(this, "TIPOSRET", "Tipos de retención");
    final DataRow title = formTab.getRecord();
    title.setValueByName("CODIGO", codeField);
    title.setValueByName("NOMBRE", nameField);
    title.setValueByName("PORCENT", percentField);
    title.setValueByName("CUENTA", accountField);
    title.setValueByName("IVA347", include347Check);
    formTab.setPrimaryKey("CODIGO");
    formTab.setSearchKey("CODIGO,NOMBRE");
    // Links the account field to the name field shown beside it, under the label Cuenta.
    AccountRegistry.registerBasicAccount(formTab, accountField, accountNameField, "Cuenta");

    // Dibujar el formulario
    final GridFormPanel topPanel = new GridFormPanel();
    topPanel.addFieldRow("Código:", codeField);
    topPanel.addFieldRow("Nombre:", nameField);
    topPanel.addFieldRow("Porcentaje:", percentField);
    topPanel.addFieldWithExtra("Cuenta:", accountField, accountNameField);
    topPanel.addFieldRow("", include347Check);
    topPanel.addIcon(IconRegistry.hintIcon);
    addKeyListeners(new JComponent[]{include347Check});
    getContentPane().add(topPanel);
  }
}
