package app.accounting;

import javax.swing.JComponent;

/**
 * Fixed list of payment types: records cannot be added, deleted or renamed here, only the
 * remittance flag edited.
 */
public class PaymentTypesFrame extends BaseListWindow {

  // Fields

  private NumberField
    typeCode = new NumberField(1);

  private TextField
    typeName = new TextField(20);

  private CheckBox
    includeInRemittance = new CheckBox("Incluir en remesas");

  /**
   * Constructor.
   */
  public PaymentTypesFrame(ParentWindow container) {
    // Invoke basic constructor.
    super(container);
    // Create a form panel.
    BaseFormPanel form= new BaseFormPanel(
      this, "FORMASPAGOT", "Tipos de formas de pago");
    // CODIGO is the key and only search column.
    DataRow av= form.getDataRow();
    av.setColumn("CODIGO", typeCode);
    av.setColumn("NOMBRE", typeName);
    av.setColumn("REMESAS", includeInRemittance);
    form.setKeyColumn("CODIGO");
    form.addSearchColumn("CODIGO");
    form.setInsertEnabled(false);
    form.setDeleteEnabled(false);
    // The name stays read-only because the type set is fixed.
    form.setFieldEditable(typeName, false);
    // Add local key listeners to components that require it.
    addKeyListeners(new JComponent[] {
      includeInRemittance,
    });
    // Design panel layout.
    FormPanel fv= new FormPanel();
    fv.addFieldRow("Código:", typeCode);
    fv.addFieldRow("Nombre:", typeName);
    fv.addFieldWithIcon("", includeInRemittance, Icons.fieldIcon);
    getContentPane().add(fv);
  }

  /**
   * Describe the payment types list.
   */
  public static ListDefinition describe(
    ParentWindow container) {
    // List over FORMASPAGOT with a 2-digit code and a 20-character name.
    return new ListDefinition(
      container, "Tipos de formas de pago",
      "FORMASPAGOT", 2, 20);
  }
}
