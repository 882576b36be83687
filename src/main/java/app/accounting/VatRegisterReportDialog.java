/*
 * Collects the VAT register options: period, register type, title, report date, first page number
 * and left margin. Each control is bound to a record field the report reads. Changing the register
 * type rewrites the title to "Registro de " plus the lowercased label. The constructor assigns
 * owner before building the layout, which needs owner.createPanel, and binds fields last.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

class VatRegisterReportDialog extends ReportWindow {
	private ValidatedTextField titleField = new ValidatedTextField(55);
	private DateField dateField = new DateField();
	private IntegerField firstPageField = new IntegerField(5);
	private IntegerField marginField = new IntegerField(3);
	private DateField startDateField = new DateField();
	private DateField endDateField = new DateField();
	private OptionGroup registerCombo = new OptionGroup(false);
	final VatRegisterReport owner;

	VatRegisterReportDialog(VatRegisterReport owner) {
		super(owner);
		this.owner = owner;
		registerCombo.refresh();
		registerCombo.addItem("Facturas expedidas");
		registerCombo.addItem("Facturas recibidas");
		// Selecting "Facturas recibidas" sets the title to "Registro de facturas recibidas".
		registerCombo.addChangeListener((ChangeListener) event -> {
			String type = (String) registerCombo.getObject();
			titleField.setObject("Registro de " + type.toLowerCase());
		});
		buildLayout();
		bindFields();
	}

	private void buildLayout() {
		GridFormPanel period = new GridFormPanel();
		period.setBorder(new LabeledBorder());
		period.addFieldWithText("Fecha inicio:", startDateField, " Fin:");
		period.addComponent(endDateField);
		period.addVerticalSpace(4);
		period.addFieldRow("Registro:", registerCombo);
		GridFormPanel options = new GridFormPanel();
		options.setBorder(new LabeledBorder("Opciones de página"));
		options.addFieldRow("Título:", titleField);
		options.addFieldWithText("Fecha:", dateField, "  Página inicio:");
		options.addComponent(firstPageField);
		options.addFieldWithText("Margen:", marginField, "milímetros a la izquierda");
		getContentPane().add(period, BorderLayout.NORTH);
		getContentPane().add(options, BorderLayout.CENTER);
		getContentPane().add(owner.createPanel(true), BorderLayout.SOUTH);
	}

	private void bindFields() {
		DataRow row = getRecord();
		row.setValueByName("FECHAINI", startDateField);
		row.setValueByName("FECHAFIN", endDateField);
		// REGISTRO stores the label itself, which VatRegisterReport.registryType maps to a
		// procedure code, so the labels here and there must match.
		row.setValueByName("REGISTRO", registerCombo);
		row.setValueByName("TITULO", titleField);
		row.setValueByName("FECHAINF", dateField);
		row.setValueByName("PAGINI", firstPageField);
		row.setValueByName("MARGENIZQ", marginField);
		// The default title matches what the listener produces for the first entry, so it is right
		// before any change event fires.
		setDefaultValue(titleField, "Registro de " + "Facturas expedidas".toLowerCase());
		requireField(titleField, "Título");
		setDefaultValue(dateField, XDate.CURRENT);
		setDefaultValue(firstPageField, 1);
		setDefaultValue(marginField, owner.vatRegistry.getCounter());
		SwingStyle.requestFocusLater(titleField);
		PresetVatRegisterReport.initDateRange(this, startDateField, endDateField);
	}
}
