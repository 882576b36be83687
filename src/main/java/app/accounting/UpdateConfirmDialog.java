package app.accounting;

/**
 * Confirmación de la modificación de una factura de IVA: el usuario decide si se vuelven a
 * registrar el asiento y los cobros o pagos de la factura.
 */
class UpdateConfirmDialog extends DataEntryDialog {

	final ObjectCheckBox entryCheck = new ObjectCheckBox("Registrar asiento");
	final ObjectCheckBox paymentsCheck;

	/**
	 * @param form          formulario de la factura
	 * @param paymentsLabel "cobros" o "pagos", según el registro
	 */
	UpdateConfirmDialog(VatRegisterBase form, String paymentsLabel) {
		super(form.owner.getMainWindow(), "Modificación de factura");
		// The label follows the register: "cobros" gives "Registrar cobros".
		paymentsCheck = new ObjectCheckBox("Registrar " + paymentsLabel);
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		// The label is empty because each check box carries its own text.
		panel.addFieldRow("", entryCheck);
		panel.addFieldRow("", paymentsCheck);
		getContentPane().add(panel);
	}
}
