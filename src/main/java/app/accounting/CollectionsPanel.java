/*
 * Builds the collections tab of the output VAT register: a child grid keyed by
 * ANYO,SERIE,NUMERO,COBRO under the parent's invoice form, plus a footer showing the selected
 * collection's payment date, management type and contact name. Two lookups chain the data. COBRO
 * pulls FECHAPAG, GESTIPO and GESCODIGO from COBROS, and GESTIPO with GESCODIGO then pull NOMBREF
 * from CONTACTOS. The management type goes into a PaymentTypeListener, which writes its text into
 * gestionField. Save, undo, new and delete are disabled, and beforeSave opens the linked
 * collection form.
 */
package app.accounting;

import java.util.function.Function;

import javax.swing.JComponent;

class CollectionsPanel extends EditTab {

	private ValidatedTextField dateField = new DateField();
	/**
	 * Receives GESTIPO from the COBROS lookup and serves as the TIPO key for CONTACTOS; being a
	 * PaymentTypeListener, it also writes the matching text into gestionField.
	 */
	private lib.util.SimpleValueHolder typeHandler;
	/**
	 * Package-private because PaymentTypeListener writes into it; it is disabled below, so it only
	 * displays that text.
	 */
	ValidatedTextField gestionField = new ValidatedTextField(9);
	private ValidatedTextField gestionCodeField;
	private ValidatedTextField nameField;

	final IvaOutputPanel parent;

	CollectionsPanel(IvaOutputPanel parent) {
		super(parent, "COBROSIVA", "Cobros");

		this.parent = parent;
		// Created in the constructor rather than at its declaration because its width comes from
		// the parent's context.
		gestionCodeField = new IntegerField(parent.context.getYearStartLevel());
		nameField = new ValidatedTextField(33);
		enableRefresh(true);
		typeHandler = new PaymentTypeListener(this, parent);
		DataRow record = getRecord();
		record.addColumn("ANYO");
		record.addColumn("SERIE");
		record.addColumn("NUMERO");
		record.addColumn("COBRO");
		// The four key columns are the invoice's ANYO,SERIE,NUMERO plus the collection code, which
		// ties each row to the invoice selected in invoicePanel.
		setPrimaryKey("ANYO,SERIE,NUMERO,COBRO");
		setParentTable(parent.invoicePanel);
		DataRow cf = new DataRow();
		// CODIGO is bound to this record's COBRO column, so the lookup reads COBROS by the current
		// collection code and fills the fields placed in cf.
		cf.setValueByName("CODIGO", getRecord().getColumnByName("COBRO"));
		cf.setValueByName("FECHAPAG", dateField);
		cf.setValueByName("GESTIPO", typeHandler);
		cf.setValueByName("GESCODIGO", gestionCodeField);
		showMessage("CODIGO", cf, "COBROS");
		DataRow gcf = new DataRow();
		gcf.setValueByName("TIPO", typeHandler);
		gcf.setValueByName("CODIGO", gestionCodeField);
		gcf.setValueByName("NOMBREF", nameField);
		// Keyed by the type and code that the COBROS lookup fills, so the contact name follows the
		// selected collection.
		showMessage("TIPO,CODIGO", gcf, "CONTACTOS");
		setEnabledFor(gestionField, false);
		enableSave(false);
		enableUndo(false);
		enableNew(false);
		enableDelete(false);

		DataGrid grid = getOrCreateGrid();
		grid.addRelation("COBRO", "CODIGO", "COBROS");
		grid.addImageColumn("COBROS.FECHAVEN", "Vencimiento", "ANYO,SERIE,NUMERO,COBRO");
		grid.addCheckColumn("COBROS.DOCUMENTO", "Documento", 20);
		// situacion
		grid.addField("COBROS.SITUACION");
		grid.addField("COBROS.GRUPO");
		// A grouped collection shows "Agrupado" only when its own SITUACION is '2', and question
		// marks otherwise. An ungrouped one maps '0' to '3' to the four labels, and any other
		// value to question marks.
		grid.addHookColumn("Situaci\u00f3n", 9, (Function<DataRow, Object>) (row) -> {
			/* If associated to group, status depends on group's status.
			 */
			char situation = row.getCharByName("COBROS.SITUACION");
			if (!row.isNullByName("COBROS.GRUPO")) {
				return (situation == '2') ? "Agrupado" : "?????????";
			}
			switch (situation) {
				case '0':
					return "Pendiente";
				case '1':
					return "Remesado";
				case '2':
					return "Pagado";
				case '3':
					return "Impagado";
				default:
					return "?????????";
			}
		});
		// formapago
		grid.addTextColumn("COBROS.FORMAPAGO", "", 2);
		grid.addRelation("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		grid.addLockedColumn("FORMASPAGO.NOMBRE", "Forma de Pago", 22);
		// importe
		grid.addNumberColumn("COBROS.IMPORTE", "Importe", 9, 2);
	}

	final JComponent buildPanel() {
		GridFormPanel fp = new GridFormPanel();
		fp.setBorder(new LabeledBorder());
		fp.addField("Gesti\u00f3n:", gestionField);
		fp.addComponent(gestionCodeField);
		fp.addComponent(nameField);
		fp.addLabel("  Fecha pago:");
		fp.addComponent(dateField);
		LinearPanel lp = new LinearPanel(true);
		lp.add(getOrCreateGrid(),1);
		lp.add(fp);
		return lp;
	}
	
	/**
	 * With COBRO null nothing is opened; otherwise the COBROS form opens on the record whose
	 * CODIGO equals this row's COBRO.
	 */
	@Override
	public void beforeSave() {
		// Open the linked collection
		if (!getRecord().isNullByName("COBRO")) {
			DataRow record = new DataRow("CODIGO");
			record.setValueByName("CODIGO", getRecord().getValueByName("COBRO"));
			getContext().openForm("COBROS", record);
		}
	}

}
