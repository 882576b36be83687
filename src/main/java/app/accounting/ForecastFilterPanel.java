/*
 * Builds the filter dialog for the payment forecast listing. The constructor creates the fields,
 * then setupOptions wires the cash/bank option, and bindFields maps each control to a named entry
 * of the dialog's record and adds code-to-name lookups. buildLayout then places everything in one
 * grid together with the owner's destination selector. The bank code can be edited only while the
 * bank option is selected.
 */
package app.accounting;

import javax.swing.event.ChangeEvent;

class ForecastFilterPanel extends ReportWindow {

	private ValidatedTextField forecastCode, forecastName;
	private ValidatedTextField dateFrom, dateTo;
	private ValidatedTextField bankCode, bankName;
	private OptionGroup managementType;

	final PaymentForecastReport owner;

	ForecastFilterPanel(PaymentForecastReport x) {
		super(x);
		owner = x;
		forecastCode = new IntegerField(6);
		forecastName = new ValidatedTextField(40);
		dateFrom = new DateField();
		dateTo = new DateField();
		// The bank code's width follows the company's year start level, as the subject and
		// management codes do in PaymentFilterPanel.
		bankCode = new IntegerField(owner.context.getYearStartLevel());
		bankName = new ValidatedTextField(40);
		managementType = new OptionGroup(false);
		setupOptions();
		bindFields();
		buildLayout();
	}

	private void setupOptions() {
		managementType.addItem("Caja", "#");
		managementType.addItem("Banco", "B");
		managementType.addChangeListener((ChangeEvent e) -> {
			// Index 1 is "Banco", the second item added above; any other selection clears both
			// bank fields before disabling them, so no bank value stays in the record.
			if (managementType.getSelectedIndex() == 1) {
				bankCode.setEnabled(true);
			}
			else {
				bankCode.setObject(null);
				bankName.setObject(null);
				bankCode.setEnabled(false);
			}
		});
		// Disabled until the listener sees the bank option selected.
		bankCode.setEnabled(false);
	}

	private void bindFields() {
		DataRow row = getRecord();
		row.setValueByName("CODIGO", forecastCode);
		row.setValueByName("NOMBRE", forecastName);
		row.setValueByName("FECHAINI", dateFrom);
		row.setValueByName("FECHAFIN", dateTo);
		row.setValueByName("GESTIPO", managementType);
		row.setValueByName("BANCO", bankCode);
		row.setValueByName("NOMBREF", bankName);

		addCodeLookupPair(forecastCode, forecastName, "PAGOSPREV", "Previsión");

		ContactsPanel.addContactsWithSearch(this, bankCode, bankName, "BANCOS", "Gestión");
	}

	private void buildLayout() {
		GridFormPanel f1 = new GridFormPanel();
		f1.addFieldWithExtra("Previsión:", forecastCode, forecastName);
		f1.addFieldWithText("Fecha inicio:", dateFrom, " Fin:");
		f1.addComponent(dateTo);
		f1.addVerticalSpace(4);
		f1.addFieldRow("Tipo de gestión:", managementType);
		f1.addFieldWithExtra("Gestión:", bankCode, bankName);
		f1.addVerticalSpace(4);
		f1.addFieldRow("Destino:", owner.ensureDestinations(true));
		getContentPane().add(f1);
	}

}
