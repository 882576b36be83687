package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The client field width follows the company setting that is also used to format client codes on
 * the page.
 */
class UnpaidHistoryDialog extends ReportWindow {

	private ValidatedTextField clientField;
	private ValidatedTextField clientSearch;
	private DateField startDateField;
	private DateField endDateField;

	final UnpaidHistoryReport owner;

	UnpaidHistoryDialog(UnpaidHistoryReport unpaidhistoryreport) {
		super(unpaidhistoryreport);
		owner = unpaidhistoryreport;
		clientField = new IntegerField(owner.config.getYearStartLevel());
		clientSearch = new ValidatedTextField(40);
		startDateField = new DateField();
		endDateField = new DateField();
		DataRow datarow = getRecord();
		datarow.setValueByName("CLIENTE", clientField);
		datarow.setValueByName("FECHAINI", startDateField);
		datarow.setValueByName("FECHAFIN", endDateField);
		// The code field and the search field are linked to the CLIENTES contacts.
		ContactsPanel.addContactsWithSearch(this, clientField, clientSearch, "CLIENTES", "Cliente");
		GridFormPanel formpanel2 = new GridFormPanel();
		formpanel2.setBorder(new LabeledBorder());
		formpanel2.addFieldWithExtra("Cliente:", clientField, clientSearch);
		GridFormPanel datesPanel = new GridFormPanel();
		datesPanel.setBorder(new LabeledBorder());
		datesPanel.addFieldRow("Vencimiento inicio:", startDateField);
		datesPanel.addFieldRow("Fin:", endDateField);
		JPanel jpanel = new JPanel(new BorderLayout());
		jpanel.add(formpanel2, "North");
		jpanel.add(datesPanel, "Center");
		getContentPane().add(jpanel);
	}
}
