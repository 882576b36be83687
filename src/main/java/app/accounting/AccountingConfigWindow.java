package app.accounting;

/**
 * Formulario de configuración de contabilidad: las cuentas de grupo de clientes, proveedores,
 * acreedores y bancos, y la documentación de los asientos (tabla PARCONT).
 */
public class AccountingConfigWindow extends FormFrame {

	// Las cuentas de grupo tienen cuatro dígitos, p. ej. 4300 para clientes.
	private ValidatedTextField clientsGroup = new NumericField(4);
	private ValidatedTextField suppliersGroup = new NumericField(4);
	private ValidatedTextField creditorsGroup = new NumericField(4);
	private ValidatedTextField banksGroup = new NumericField(4);
	private ObjectCheckBox entryDocuments = new ObjectCheckBox("Documentos en los asientos");

	public AccountingConfigWindow(ApplicationWindow parent) {
		super(parent);
		// The form edits a single PARCONT record.
		GridTab form = new GridTab(this, "PARCONT", "Configuración de contabilidad");
		DataRow row = form.getRecord();
		// CODIGO is a key column with no visible field; the parameters are in row 1.
		row.addColumn("CODIGO");
		row.setColumn("GCLIENTES", clientsGroup);
		row.setColumn("GPROVEEDORES", suppliersGroup);
		row.setColumn("GACREEDORES", creditorsGroup);
		row.setColumn("GBANCOS", banksGroup);
		row.setColumn("DOCASIENTOS", entryDocuments);
		// The key column is bound to no field, so the form reads and writes the row by its stored
		// CODIGO.
		form.setPrimaryKey("CODIGO");

		// The fields are laid out in the same order as they are bound above.
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder("Cuentas de grupo"));
		panel.addFieldRow("Clientes:", clientsGroup);
		panel.addFieldRow("Proveedores:", suppliersGroup);
		panel.addFieldRow("Acreedores:", creditorsGroup);
		panel.addFieldRow("Bancos:", banksGroup);
		panel.addVerticalSpace(2);
		panel.addComponentRow(entryDocuments);
		getContentPane().add(panel);
	}
}
