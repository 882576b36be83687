/*
 * Dialog form that edits the inputs stored on Mail347PrepDialog. On accept, it starts a
 * Mail347Sender with no code, which prepares a new shipment. The constructor fills the option
 * groups and the year default before building the layout, and the dialog closes on accept.
 */
package app.accounting;

import javax.swing.JComponent;

class Mail347PrepPanel extends DataEntryDialog {

	final Mail347PrepDialog dialog;
	
	Mail347PrepPanel(Mail347PrepDialog dialog, ApplicationWindow owner) {
		super(owner, "Preparación del envío de e-mail para 347");
		this.dialog = dialog;
		setCloseOnAccept(true);
		
		setDefaultValue(dialog.yearField, dialog.company.getStartDays());
		// The options go into the dialog's shared groups; since execute creates this panel only
		// once per dialog, they are added a single time.
		dialog.tipoIvaField.refresh();
		dialog.tipoIvaField.addItem("Clientes", "R");
		dialog.tipoIvaField.addItem("Proveedores y acreedores", "S");
		dialog.cashField.add("Sin efectivo", null);
		dialog.cashField.addItem("Según forma de pago","F");
		dialog.cashField.addItem("Según cobros","C");
		
		buildLayout();
	}
	
	private void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldRow("Ejercicio:", dialog.yearField);
		panel.addVerticalSpace(4);
		panel.addFieldRow("Efectivo:", dialog.cashField);
		panel.addVerticalSpace(4);
		panel.addFieldRow("", dialog.excludeCheckbox);
		panel.addVerticalSpace(4);
		panel.addFieldRow("Tipo de sujeto pasivo:", dialog.tipoIvaField);
		addEnterKeyListener((JComponent) dialog.excludeCheckbox);
		getContentPane().add(panel);
	}

	@Override
	public void accept() {
		// A null code makes Mail347Sender send the dialog's four inputs instead of an existing
		// shipment code.
		new Mail347Sender(dialog, null);
	}
	
}
