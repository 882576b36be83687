/*
 * Read-only child tab listing the recipients of the shipment shown in Mail347ListPanel, keyed by
 * CODIGO,NUMERO. Each recipient's e-mail, sent flag, four consumption amounts, rent, transmission,
 * cash and RECC totals are bound to fields, and the error text gets its own tab. bindFields runs
 * before buildGrid. buildLayout returns the grid and detail tabs in a split pane that the list
 * panel embeds.
 */
package app.accounting;

import javax.swing.JComponent;

class Mail347RecipientsPanel extends EditTab {

	private AddressField emailField = new AddressField(this, "e-mail");
	private DecimalField consumo1Field = new DecimalField(9,2);
	private DecimalField consumo2Field = new DecimalField(9,2);
	private DecimalField consumo3Field = new DecimalField(9,2);
	private DecimalField consumo4Field = new DecimalField(9,2);
	private DecimalField rentField = new DecimalField(9,2);
	private DecimalField transmissionField = new DecimalField(9,2);
	private DecimalField cashField = new DecimalField(9,2);
	private DecimalField totalRecField = new DecimalField(9,2);
	private ObjectCheckBox sentCheckbox = new ObjectCheckBox("Enviado");
	private MultiLineField errorsField = new MultiLineField(2, 2);
	
	final Mail347Panel parent;
	
	Mail347RecipientsPanel(Mail347Panel parent) {
		super(parent, "IVA347MAILSUJ", null);
		this.parent = parent;
		setEditable(false);
		bindFields();
		buildGrid();
	}

	private void bindFields() {
		DataRow row = getRecord();
		// Columns added without a field are filled only by the key or the grid: CODIGO and NUMERO
		// form the key, while NOMBREF, DNICIF and CONSUMO appear only as grid columns.
		row.addColumn("CODIGO");
		row.addColumn("NUMERO");
		row.addColumn("NOMBREF");
		row.addColumn("DNICIF");
		row.setValueByName("EMAIL", emailField);
		row.addColumn("CONSUMO");
		row.setValueByName("CONSUMO1", consumo1Field);
		row.setValueByName("CONSUMO2", consumo2Field);
		row.setValueByName("CONSUMO3", consumo3Field);
		row.setValueByName("CONSUMO4", consumo4Field);
		row.setValueByName("ALQUILER", rentField);
		row.setValueByName("TRANSMISION", transmissionField);
		row.setValueByName("EFECTIVO", cashField);
		row.setValueByName("TOTALRECC", totalRecField);
		row.setValueByName("ENVIADO", sentCheckbox);
		row.setValueByName("ERROR", errorsField);
		setPrimaryKey("CODIGO,NUMERO");
		// Links rows to the shipment in the list tab, so Mail347Panel must create that tab before
		// this one.
		setParentTable(this.parent.pendingPanel);
		// Amount and error fields are disabled, while the e-mail field and sent checkbox stay
		// enabled.
		for (JComponent box : new JComponent[] {consumo1Field, consumo2Field,
			consumo3Field, consumo4Field, rentField, transmissionField,
			cashField, totalRecField, errorsField}) {
			setEnabledFor(box, false);
		}
	}
	
	private void buildGrid() {
		DataGrid grid = getOrCreateGrid();
		// Each sort key starts with CODIGO and ends with NUMERO, so sorting by name, tax id or
		// sent flag stays within one shipment, with ties ordered by recipient number.
		grid.addLockedSortColumn("NOMBREF", "Sujeto pasivo", 30,
			"CODIGO,NOMBREF,NUMERO");
		grid.addCheckSortColumn("DNICIF", "DNI o CIF", 15,
			"CODIGO,DNICIF,NUMERO");
		grid.addNumberColumn("CONSUMO", "Consumo", 9, 2);
		grid.addButtonColumn("ENVIADO", " Enviado ",
			"CODIGO,ENVIADO,NUMERO");
	}

	final JComponent buildLayout() {
		GridFormPanel formPanel = new GridFormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addFieldRow("e-mail:", emailField);
		formPanel.addLabeledComponent("  ", sentCheckbox);
		formPanel.addVerticalSpace(2);
		formPanel.addFieldRow("Consumo T1:", consumo1Field);
		formPanel.addLabeledComponent(" T2:", consumo2Field);
		formPanel.addLabeledComponent(" T3:", consumo3Field);
		formPanel.addLabeledComponent(" T4:", consumo4Field);
		formPanel.addVerticalSpace(2);
		formPanel.addFieldRow("Alquiler:", rentField);
		formPanel.addLabeledComponent(" Transmisión:", transmissionField);
		formPanel.addLabeledComponent(" Efectivo:", cashField);
		formPanel.addLabeledComponent(" RECC:", totalRecField);
		TabbedPane tabPanel = new TabbedPane();
		tabPanel.addTab("Datos", formPanel);
		tabPanel.addTab("Errores", errorsField);
		SplitPane splitPanel = new SplitPane(true, getOrCreateGrid(), tabPanel);
		splitPanel.setResizeWeight(1);
		return splitPanel;
	}

}
