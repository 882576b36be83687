/*
 * Edits the Facturae administrative centres of a customer in table CLIFACEROL, one row per client
 * and role. The rows are children of the customer form (parent.accountList) through its CODIGO.
 * The constructor first fills the role list and length checks, then binds the columns, key,
 * required fields and grid. buildFacturaePanel places the customer's Facturae type and bank above
 * the grid and the centre form below it. Leaving the Facturae bank field saves the customer when
 * its key is complete and switches to the bank page.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JPanel;

// Direcciones Facturae.
class FacturaeCentersPanel extends EditTab {
	private ObjectComboBox rol = new ObjectComboBox();
	private ValidatedTextField centro = new ValidatedTextField(10);
	private ValidatedTextField nombre = new ValidatedTextField(40);
	private ValidatedTextField domicilio = new ValidatedTextField(45);
	private ValidatedTextField codigoPostal = new ValidatedTextField(8);
	private ValidatedTextField poblacion = new ValidatedTextField(45);
	private ValidatedTextField provincia = new ValidatedTextField(20);
	private ValidatedTextField codigoPais = new ValidatedTextField(2);
	final CustomerPage parent;
	FacturaeCentersPanel(CustomerPage parent) {
		super(parent, "CLIFACEROL", "Facturae: centros administrativos");
		this.parent = parent;
		initFields();
		bindFields();
	}

	private void initFields() {
		// The blank entry maps to null; each role stores a two-digit code from "01" to "09" in
		// ROL.
		rol.add("", null);
		rol.addValueItem("Fiscal (oficina contable)", "01");
		rol.addValueItem("Receptor (órgano gestor)", "02");
		rol.addValueItem("Pagador (unidad tramitadora)", "03");
		rol.addValueItem("Comprador (órgano proponente)", "04");
		rol.addValueItem("Cobrador", "05");
		rol.addValueItem("Vendedor", "06");
		rol.addValueItem("Receptor del pago", "07");
		rol.addValueItem("Receptor del cobro", "08");
		rol.addValueItem("Emisor", "09");
		// The checked limits, 80 and 50, differ from the sizes passed when these fields were
		// created.
		setMaxLength(domicilio, 80, "dirección");
		setMaxLength(poblacion, 50, "población");
		// The Facturae bank becomes required on the customer form.
		parent.accountList.facturaeBank.setOptional(false);
		// Whenever this validator runs and the customer key is complete, the customer is saved and
		// the bank page shown. Any exception goes to handleError, and the validator still returns
		// true.
		parent.accountList.facturaeBank.addValidator(gained -> {
			try {
				if (!parent.accountList.isKeyIncomplete()) {
					parent.accountList.save();
					parent.showPage(parent.bankPage);
				}
			} catch (Exception ex) { handleError(ex); }
			return true;
		});
	}

	// No typing limit on the field; the length is checked when saving.
	private void setMaxLength(ValidatedTextField c, int max, String name) {
		c.setLimitLength(false);
		// Example: a domicilio of 81 characters raises "La dirección no debe superar 80
		// caracteres." when the record is transferred.
		handleTransfer(c, () -> { if (c.getText().length() > max)
			throw new SQLException("La " + name + " no debe superar " + max + " caracteres."); });
	}

	private void bindFields() {
		DataRow rec = getRecord();
		// CLIENTE is added as a plain column with no field; setParentTable below links this table
		// to the customer form's CODIGO.
		rec.addColumn("CLIENTE");
		rec.setColumn("ROL", rol);
		rec.setColumn("CENTRO", centro);
		rec.setColumn("NOMBRE", nombre);
		rec.setColumn("DOMICILIO", domicilio);
		rec.setColumn("CPOSTAL", codigoPostal);
		rec.setColumn("POBLACION", poblacion);
		rec.setColumn("PROVINCIA", provincia);
		rec.setColumn("CODPAIS", codigoPais);
		// The key CLIENTE,ROL allows one centre per role for each client.
		setPrimaryKey("CLIENTE,ROL");
		setParentTable(parent.accountList, "CODIGO");
		addKeyLookup(codigoPais, "PAISES", "País");
		requireField(centro, "Centro");
		requireField(nombre, "Nombre");
		requireField(domicilio, "Domicilio");
		requireField(codigoPostal, "Código postal");
		requireField(poblacion, "Población");
		requireField(provincia, "Provincia");
		// New rows start with country "ES", which is checked against PAISES.
		setFieldDefault(codigoPais, "ES");
		DataGrid grid = getOrCreateGrid();
		grid.addCheckColumn("ROL", " Rol ", 2, "CLIENTE,ROL");
		grid.addCheckColumn("CENTRO", "Centro", 10);
		grid.addLockedColumn("NOMBRE", "Nombre", 35);
	}

	/**
	 * The type and bank fields shown at the top belong to the customer form, not to this table.
	 * Key listeners go on codigoPais, the last field of the centre form.
	 */
	final JPanel buildFacturaePanel() {
		GridFormPanel bankPanel = new GridFormPanel();
		bankPanel.setBorder(new LabeledBorder());
		bankPanel.addFieldRow("Tipo:", parent.accountList.taxType);
		bankPanel.addFieldWithExtra("Banco:", parent.accountList.facturaeBank, parent.accountList.facturaeBankName);
		GridFormPanel formPanel = new GridFormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addFieldRow("Rol:", rol);
		formPanel.addLabeledComponent("Centro:", centro);
		formPanel.addFieldRow("Nombre:", nombre);
		formPanel.addFieldRow("Domicilio:", domicilio);
		formPanel.addFieldRow("Población:", poblacion);
		formPanel.addFieldRow("C. postal:", codigoPostal);
		formPanel.addLabeledComponent("Provincia:", provincia);
		formPanel.addLabeledComponent("País:", codigoPais);
		parent.addKeyListeners(codigoPais);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(bankPanel, BorderLayout.NORTH);
		mainPanel.add(getOrCreateGrid(), BorderLayout.CENTER);
		mainPanel.add(formPanel, BorderLayout.SOUTH);
		return mainPanel;
	}
}
