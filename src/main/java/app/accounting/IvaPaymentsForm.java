package app.accounting;

import java.util.function.Function;

import javax.swing.JComponent;

/**
 * Pagos vinculados a una factura de IVA soportado (tabla PAGOSIVA), sólo para consulta.
 */
class IvaPaymentsForm extends EditTab {

	private final DateField dateField = new DateField();

	final SupportedVatRegister parent;

	IvaPaymentsForm(SupportedVatRegister parent) {
		super(parent, "PAGOSIVA", "Pagos");
		this.parent = parent;
		enableRefresh(true);
		DataRow record = getRecord();
		record.addColumn("ANYO");
		record.addColumn("SERIE");
		record.addColumn("NUMERO");
		record.addColumn("PAGO");
		setPrimaryKey("ANYO,SERIE,NUMERO,PAGO");
		setParentTable(parent.listPanel);
		DataRow pf = new DataRow();
		// The record's PAGO is the CODIGO looked up in PAGOS, and that payment's FECHAPAG fills
		// the date field.
		pf.setValueByName("CODIGO", getRecord().getColumnByName("PAGO"));
		pf.setValueByName("FECHAPAG", dateField);
		showMessage("CODIGO", pf, "PAGOS");
		setEnabledFor(dateField, false);
		// Read-only view: saving, undo, new and delete are all disabled.
		enableSave(false);
		enableUndo(false);
		enableNew(false);
		enableDelete(false);

		DataGrid grid = getOrCreateGrid();
		grid.addRelation("PAGO", "CODIGO", "PAGOS");
		// The image column is keyed by the full primary key of PAGOSIVA.
		grid.addImageColumn("PAGOS.FECHAVEN", "Vencimiento", "ANYO,SERIE,NUMERO,PAGO");
		grid.addCheckColumn("PAGOS.DOCUMENTO", "Documento", 20);
		grid.addField("PAGOS.SITUACION");
		grid.addHookColumn("Situaci\u00f3n", 9, (Function<DataRow, Object>) (row) -> {
			// SITUACION codes '0' to '3'. Any other value shows question marks instead of failing.
			switch (row.getCharByName("PAGOS.SITUACION")) {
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
		grid.addNumberColumn("PAGOS.IMPORTE", "Importe", 9, 2);
	}

	final JComponent buildPanel() {
		GridFormPanel fp = new GridFormPanel();
		fp.setBorder(new LabeledBorder());
		fp.addLabel("  Fecha pago:");
		fp.addComponent(dateField);
		LinearPanel lp = new LinearPanel(true);
		lp.add(getOrCreateGrid(), 1);
		lp.add(fp);
		return lp;
	}

	@Override
	public void beforeSave() {
		// Open the linked payment
		if (!getRecord().isNullByName("PAGO")) {
			// Nothing opens when PAGO is null. The key is copied into a one-column row for the
			// PAGOS form.
			DataRow record = new DataRow("CODIGO");
			record.setValueByName("CODIGO", getRecord().getValueByName("PAGO"));
			getContext().openForm("PAGOS", record);
		}
	}
}
