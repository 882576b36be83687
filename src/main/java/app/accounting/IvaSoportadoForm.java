package app.accounting;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import lib.util.SimpleValueHolder;

/**
 * Formulario de una factura de IVA soportado (tabla IVASOP): el sujeto pasivo es un proveedor o
 * un acreedor, y la factura lleva datos del DUA de importación y una pestaña de pagos.
 */
class IvaSoportadoForm extends VatRegisterBase {

	final SupportedVatRegister register;

	IvaSoportadoForm(SupportedVatRegister register) {
		super(register, "IVASOP", "Registro de IVA soportado", "pagos");
		this.register = register;
		// "P" and "A" are the two subject types that the import sends to IVASOP.
		OptionGroup type = new OptionGroup(false);
		type.addItem("Proveedor", "P");
		type.addItem("Acreedor", "A");
		subjectType = type;
		// The DUA and forwarder fields are assigned before bindFields() is called.
		seriesDua = new SimpleValueHolder();
		seriesSelfInvoice = new SimpleValueHolder();
		duaRegisterDate = new DateField();
		forwarderYear = new IntegerField(4);
		forwarderSeries = new ValidatedTextField(2);
		forwarderNumber = new IntegerField(6);
		tariffs = new DecimalField(9, 2);
		bindFields();
	}

	@Override
	protected void fillRecord(DataRow record) {
		super.fillRecord(record);
		record.setColumn("DUAFECHAREG", duaRegisterDate);
		record.setColumn("DUAARANCEL", tariffs);
		// DUA amounts, the self-assessed import VAT, are kept in the record and recomputed with the
		// invoice totals.
		for (int i = 1; i <= 4; i++) {
			record.addColumn("DUABIM" + i);
			record.addColumn("DUAPOR" + i);
			record.addColumn("DUAIMP" + i);
		}
		record.addColumn("DUABASEEX");
		record.addColumn("TRDUDAT");
		record.addColumn("RECC");
	}

	@Override
	protected void registerTrackedColumns() {
		super.registerTrackedColumns();
		for (int i = 1; i <= 4; i++) {
			// The same DUA columns added to the record are tracked for previous values. Keep the
			// two lists in step.
			previousValues.addColumn("DUABIM" + i);
			previousValues.addColumn("DUAPOR" + i);
			previousValues.addColumn("DUAIMP" + i);
		}
	}

	@Override
	protected void buildTitle() {
		register.setTitle("Registro de IVA soportado");
	}

	@Override
	protected void addSubjectRelationsAndTabs() {
		DataRow contact = new DataRow();
		contact.setValueByName("TIPO", subjectType);
		contact.setValueByName("CODIGO", subjectCode);
		contact.setValueByName("NOMBREF", subjectName);
		contact.setValueByName("CUENTA", subjectAccount);
		showMessage("TIPO,CODIGO", contact, "CONTACTOS");
		// The VAT flag is read from the supplier or the creditor file, as the subject type says.
		DataRow supplier = new DataRow();
		supplier.setValueByName("CODIGO", subjectCode);
		// Each holder forwards IVA only when the subject type matches its file. A code that exists
		// as both supplier and creditor then takes the flag from the file its type names.
		supplier.setValueByName("IVA", subjectVat("P"));
		showMessage("CODIGO", supplier, "PROVEEDORES");
		DataRow creditor = new DataRow();
		creditor.setValueByName("CODIGO", subjectCode);
		creditor.setValueByName("IVA", subjectVat("A"));
		showMessage("CODIGO", creditor, "ACREEDORES");
		showWarning("CODIGO", contact, "ContactosPorTipo");
		owner.tabs.addTab("Pagos", register.editPanel.buildPanel());
	}

	/** Celda que pasa el indicador de IVA a la factura sólo si el sujeto es del tipo dado. */
	private SimpleValueHolder subjectVat(String type) {
		return new SimpleValueHolder() {
			@Override
			protected void valueChanged(Object value) {
				// The check runs on each change, against the subject type at that moment.
				if (type.equals(subjectType.getObject()))
					vatApplicable.setObject(value);
			}
		};
	}

	@Override
	protected JComponent buildRectificativePanel() {
		// The rectified-invoice view here is the rectification component in a scroll pane, not a
		// separate panel.
		return new JScrollPane(rectification);
	}

	/** Sin formulario encadenado, o con el indicado. */
	void setSelection(DataForm form) {
		// A null form leaves the form without a chained form.
		setChainedForm(form);
	}

	/** Construye el formulario (los campos se enlazan al crearlo, antes que la pestaña de pagos). */
	void initView() {
		buildLayout();
	}
}
