/*
 * Read-only header tab for an IVA347MAIL shipment. It binds code, date, year, taxpayer type, cash
 * option and exclusion flag to a record keyed and sorted by CODIGO. Only the code field stays
 * enabled; the others display the stored shipment. buildLayout needs the parent's buttons and
 * recipients panel to exist, and places the header above the recipients view.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class Mail347ListPanel extends FormTab {

	/**
	 * Package-private so Mail347Panel can read the shown shipment code before sending pending
	 * messages.
	 */
	IntegerField codeField = new IntegerField(6);
	private DateField dateField = new DateField();
	private ValidatedTextField yearField = new IntegerField(4);
	private OptionGroup tipoIvaField = new OptionGroup(false);
	private OptionGroup cashField = new OptionGroup(false);
	private ObjectCheckBox excludeField
		= new ObjectCheckBox("Excluir facturas con fecha"
			+ " de documento de otro ejercicio.");
	
	final Mail347Panel parent;
	
	Mail347ListPanel(Mail347Panel parent) {
		super(parent, "IVA347MAIL", "Liquidación de IVA - Envío de e-mail para 347");
		this.parent = parent;
		setEditable(false);
		// TIPOIVA stores R or S. Mail347PrepPanel sets up the same pairs, so prepared and listed
		// shipments share one coding, which buildListing also decodes.
		tipoIvaField.refresh();
		tipoIvaField.addItem("Clientes", "R");
		tipoIvaField.addItem("Proveedores y acreedores", "S");
		// The first cash option carries a null value, so a null EFECTIVO corresponds to "Sin
		// efectivo".
		cashField.add("Sin efectivo", null);
		cashField.addItem("Según forma de pago","F");
		cashField.addItem("Según cobros","C");
		bindFields();
	}

	private void bindFields() {
		DataRow row = getRecord();
		row.setValueByName("CODIGO", codeField);
		row.setValueByName("FECHA", dateField);
		row.setValueByName("ANYO", yearField);
		row.setValueByName("TIPOIVA", tipoIvaField);
		row.setValueByName("EFECTIVO", cashField);
		row.setValueByName("FECHADOC", excludeField);
		setPrimaryKey("CODIGO");
		setSortKey("CODIGO");
		// Every field except codeField is disabled, leaving the code as the only editable entry.
		for (JComponent box : new JComponent[] {dateField, yearField,
			tipoIvaField, cashField, excludeField}) {
			setEnabledFor(box, false);
		}
	}
	
	/**
	 * Must run after the parent has created recipientsPanel, since that panel's layout goes into
	 * the centre.
	 */
	final void buildLayout() {
		GridFormPanel headerPanel = new GridFormPanel();
		headerPanel.addField("Código:", codeField);
		headerPanel.addFieldRow("Fecha:", dateField);
		headerPanel.addVerticalSpace(2);
		headerPanel.addField("Año:", yearField);
		headerPanel.addFieldRow("Efectivo:", cashField);
		headerPanel.addEmptySpanned(2);
		headerPanel.addFieldRow("", excludeField);
		headerPanel.addLabelAligned("Tipo de sujeto pasivo:", 3, GridFormPanel.alignRight);
		headerPanel.addComponentRow(tipoIvaField);
		JPanel buttonPanel = new JPanel(new GridLayout(2, 1));
		buttonPanel.add(this.parent.newShipmentButton);
		buttonPanel.add(this.parent.sendPendingButton);
		JPanel searchPanel = new JPanel(new BorderLayout());
		searchPanel.setBorder(new LabeledBorder());
		searchPanel.add(headerPanel, BorderLayout.CENTER);
		searchPanel.add(buttonPanel, BorderLayout.EAST);
		getContentContainer().add(searchPanel, BorderLayout.NORTH);
		getContentContainer().add(this.parent.recipientsPanel.buildLayout(),
			BorderLayout.CENTER);
	}
}
