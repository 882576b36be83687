/*
 * Grid tab listing the creditors, customers or suppliers assigned to the classification type open
 * in the owner's typeEditor. The table name picks the column ACREEDOR, CLIENTE or PROVEEDOR
 * through ClassificationTypesFrame.getSubjectType, which throws an AssertionError for any other
 * name. The constructor binds the record and the grid. buildPanel is called later by the type
 * editor to lay them out.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/// Panel con la tabla navegable de acreedores, clientes o proveedores
/// asignados a cada tipo de clasificación.
///
class ClassificationItemsPanel extends EditTab {

  private ValidatedTextField codeField = new IntegerField(6);
  private ValidatedTextField nameField = new ValidatedTextField(40);

  final ClassificationTypesFrame owner;


  ClassificationItemsPanel(final ClassificationTypesFrame owner, final String tableName) {
    // The tab's table is the first three letters of the given name plus TIPOS; for example,
    // CLIENTES gives CLITIPOS.
    super(owner, ClassificationTypesFrame.buildSuffixedName(tableName), null);
    this.owner = owner;

    executeAction(tableName);
    createValidator(tableName);
  }


  //------------------------------------------------------------------
  // The structure of this panel's table.

  private void executeAction(final String tableName) {
    final String subjectType = ClassificationTypesFrame.getSubjectType(tableName);
    final DataRow title = getRecord();
    title.addColumn("TIPO");
    title.setValueByName(subjectType, codeField);
    // The key is TIPO plus the subject column; for example, CLIENTES gives TIPO,CLIENTE.
    setPrimaryKey("TIPO," + subjectType);
    setAutoKey(false);
    setParentTable(owner.typeEditor);
    ContactsPanel.addContactsWithSearch(this, codeField, nameField,
        tableName, ClassificationTypesFrame.getSingularName(tableName));
  }


  private void createValidator(final String tableName) {
    final String subjectType = ClassificationTypesFrame.getSubjectType(tableName);

    // The table's navigator.
    final DataGrid grid = createGrid(9);
    grid.addField("TIPO");
    grid.addTextColumn(subjectType, " Código ", 6, "TIPO," + subjectType);
    // The name column is found through the field that ContactsPanel linked to the code, so it
    // shows the contact's name, not a stored column.
    grid.addLockedColumn(findColumnName(nameField), "Nombre del " + ClassificationTypesFrame.getSingularName(tableName), 40);
  }


  //------------------------------------------------------------------
  // Construction of forms.

  JComponent buildPanel(final String tableName) {
    final FormPanel fp = new FormPanel();
    fp.setBorder(new LabeledBorder());
    fp.addRow("Código:", codeField);
    fp.addRow("Nombre del " + ClassificationTypesFrame.getSingularName(tableName) + ":", nameField, new JLabel(IconRegistry.hintIcon));
    owner.addKeyListeners(new JComponent[]{codeField});

    // Crear el formulario con la información de la tabla.
    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(getGrid(), BorderLayout.CENTER);
    panel.add(fp, BorderLayout.SOUTH);
    return panel;
  }
}
