package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;

/// Hoja de edición de los tipos de clasificación, partiendo de la información
/// de la tabla sobre la cual se apoya.
///
class ClassificationTypeEditor extends FormTab {

  private ValidatedTextField codeField = new ValidatedTextField(10);
  private ValidatedTextField nameField = new ValidatedTextField(40);


  final ClassificationTypesFrame owner;

  ClassificationTypeEditor(final ClassificationTypesFrame mainWindow, final String tableName) {
    super(mainWindow, ClassificationTypesFrame.buildTableName(tableName), ClassificationTypesFrame.buildTitle(tableName));
    this.owner = mainWindow;

    // Search is turned on; the keys are set in bindFields.
    enableSearch(true);
    bindFields();
  }


  //------------------------------------------------------------------
  // The structure of this sheet.

  /// Configura las variables globales de la tabla.
  ///
  private void bindFields() {
    final DataRow title = getRecord();
    title.setValueByName("CODIGO", codeField);
    title.setValueByName("NOMBRE", nameField);
    setPrimaryKey("CODIGO");
    setSearchKey("CODIGO,NOMBRE");
    // Name label used for this field.
    requireField(nameField, "Nombre");
  }


  void executeAction(final String tableName) {
    // Dibujar el panel superior del gestor de datos.
    final FormPanel fp = new FormPanel();
    fp.setBorder(new LabeledBorder());
    fp.addRow("Código:", codeField);
    fp.addRow("Nombre de la clasificación:", nameField, new JLabel(IconRegistry.hintIcon));
    owner.addKeyListeners(new JComponent[]{nameField});

    final Container container = getContentContainer();
    container.add(fp, BorderLayout.NORTH);
    // Needs the items panel already built, so it must run after the frame creates both editors.
    container.add(owner.itemEditor.buildPanel(tableName), BorderLayout.CENTER);
  }
}
