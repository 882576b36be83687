/*
 * Edits the payment types stored under "FORMASPAGOT" with a plain FormTab, keyed by CODIGO. New
 * and delete are disabled and the name field is not enabled for editing, so through this frame a
 * user can change only the remittance flag of an existing type.
 */
package app.accounting;

import javax.swing.JComponent;

public class PaymentTypesFrame extends FormFrame {

  // Fields

  private IntegerField
    typeCode = new IntegerField(1);

  private ValidatedTextField
    typeName = new ValidatedTextField(20);

  private ObjectCheckBox
    includeInRemittance = new ObjectCheckBox("Incluir en remesas");

  /**
   * Constructor.
   */
  public PaymentTypesFrame(ApplicationWindow container) {
    // Invoke basic constructor.
    super(container);
    // Create a form panel.
    FormTab form= new FormTab(
      this, "FORMASPAGOT", "Tipos de formas de pago");
    DataRow av= form.getRecord();
    av.setColumn("CODIGO", typeCode);
    av.setColumn("NOMBRE", typeName);
    av.setColumn("REMESAS", includeInRemittance);
    form.setPrimaryKey("CODIGO");
    form.addSearchColumn("CODIGO");
    // With new and delete disabled, the set of types stays fixed from this frame.
    form.enableNew(false);
    form.enableDelete(false);
    // The name is shown but cannot be edited.
    form.setEnabledFor(typeName, false);
    // Add local key listeners to components that require it.
    addKeyListeners(new JComponent[] {
      includeInRemittance,
    });
    // Design panel layout.
    GridFormPanel fv= new GridFormPanel();
    fv.addFieldRow("Código:", typeCode);
    fv.addFieldRow("Nombre:", typeName);
    // The remittance box is shown with the hint icon and has no label text.
    fv.addFieldWithIcon("", includeInRemittance, IconRegistry.hintIcon);
    getContentPane().add(fv);
  }

  /**
   * Describe the payment types list.
   */
  public static QueryDialog describe(
    ApplicationWindow container) {
    return new QueryDialog(
      container, "Tipos de formas de pago",
      "FORMASPAGOT", 2, 20);
  }
}
