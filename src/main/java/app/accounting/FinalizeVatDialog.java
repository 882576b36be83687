package app.accounting;

import java.sql.PreparedStatement;

import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Finalización de una factura de IVA diferido: crea la factura definitiva en una serie normal
 * (procedimiento IVA_DIFERIDO) y marca la diferida con su clave.
 */
class FinalizeVatDialog extends DataEntryDialog {

	final VatRegisterBase form;
	private final ValidatedTextField series = new ValidatedTextField(2);
	private final ValidatedTextField seriesName = new ValidatedTextField(30);
	private final IntegerField number = new IntegerField(6);
	private final DateField date = new DateField();
	private final ObjectCheckBox entryCheck = new ObjectCheckBox("Registrar asiento");

	FinalizeVatDialog(VatRegisterBase form) {
		super(form.owner.getMainWindow(), "Finalizar IVA diferido");
		this.form = form;
		DataRow r = getRecord();
		r.setColumn("SERIE", series);
		r.setColumn("NUMERO", number);
		r.setColumn("FECHA", date);
		addCodeDependency(series, seriesName, form.registerTable, "Serie");
		requireField(series, "Serie");
		requireField(date, "Fecha");
		setDefaultValue(date, XDate.CURRENT);
		// The entry can only be posted when the company keeps its accounting here.
		entryCheck.setSelected(CompanySettings.isEnabled());
		entryCheck.setEnabled(CompanySettings.isEnabled());
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder("Factura definitiva"));
		panel.addFieldWithExtra("Serie:", series, seriesName);
		panel.addFieldRow("Número (vacío, el siguiente):", number);
		panel.addFieldRow("Fecha:", date);
		panel.addFieldRow("", entryCheck);
		getContentPane().add(panel);
	}

	@Override
	@SneakyThrows
	public void execute() {
		TaxDocumentBase doc = form.owner;
		// Parameters are bound by a running index in placeholder order; inserting or moving one
		// shifts every later position.
		try (PreparedStatement ps = getConnection().prepareStatement("CALL IVA_DIFERIDO (?,?,?,?,?,?,?,?,?)")) {
			int i = 1;
			// substring(4) drops the first four characters of the register table name; a name
			// shorter than four characters throws.
			ps.setObject(i++, form.registerTable.substring(4));
			ps.setObject(i++, Boolean.valueOf(entryCheck.isSelected()));
			ps.setObject(i++, doc.yearField.getObject());
			ps.setObject(i++, doc.seriesField.getObject());
			ps.setObject(i++, doc.numberField.getObject());
			// The chosen date is sent twice: here as a day count from the context's start, and
			// below as a date.
			ps.setObject(i++, Integer.valueOf(doc.context.daysFromStart(date.getDate())));
			ps.setObject(i++, series.getObject());
			ps.setObject(i++, number.getObject());
			ps.setObject(i++, date.getDate());
			ps.executeUpdate();
		}
	}
}
