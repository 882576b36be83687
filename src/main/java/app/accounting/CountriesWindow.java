/*
 * Edits the PAISES table, with the two-letter ISO code as primary key plus the three-letter code
 * and the name. Each field is bound to a column of the tab's record and then laid out in a grid. A
 * static factory builds a search dialog over the same table.
 */
package app.accounting;

import javax.swing.JComponent;

public class CountriesWindow extends FormFrame {

  private ValidatedTextField codeField = new ValidatedTextField(2, true);
  private ValidatedTextField alpha3Field = new ValidatedTextField(3, true);
  private ValidatedTextField nameField = new ValidatedTextField(40);

  public CountriesWindow(ApplicationWindow owner) {
    super(owner);
    FormTab tab = new FormTab(this, "PAISES", "Países");

    DataRow row = tab.getRecord();
    row.setColumn("CODIGO", codeField);
    row.setColumn("ALFA3", alpha3Field);
    row.setColumn("NOMBRE", nameField);
    tab.setPrimaryKey("CODIGO");
    tab.addSearchColumn("CODIGO,ALFA3,NOMBRE");

    GridFormPanel panel = new GridFormPanel();
    panel.addFieldWithText("Código:", codeField, "(código ISO de 2 letras)");
    panel.addFieldWithText("Alfa 3:", alpha3Field, "(código ISO de 3 letras)");
    panel.addFieldWithIcon("Nombre:", nameField, IconRegistry.nameIcon);

    addKeyListeners(new JComponent[]{nameField});
    getContentPane().add(panel);
  }

  public static QueryDialog createCountriesSearch(ApplicationWindow owner) {
    // The dialog is keyed by CODIGO. The two code columns are editable with empty headers, sized 2
    // and 3 to match the form fields, and the name is a 40-wide lookup column.
    QueryDialog dialog = new QueryDialog(owner, "Países", "PAISES", "CODIGO");
    dialog.addEditableColumn("CODIGO", "", 2, "CODIGO");
    dialog.addEditableColumn("ALFA3", "", 3, "ALFA3,CODIGO");
    dialog.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
    return dialog;
  }
}
