/*
 * Builds the dialog for the unpaid-history report: a client code with name search and a due-date
 * range, bound to the CLIENTE, FECHAINI and FECHAFIN record columns that UnpaidHistoryPage reads
 * to build its query.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class UnpaidHistoryDialog extends ReportWindow {

	private ValidatedTextField clientField;
	private ValidatedTextField clientSearch;
	private DateField startDateField;
	private DateField endDateField;

	final UnpaidHistoryReport owner;

	UnpaidHistoryDialog(UnpaidHistoryReport report) {
		super(report);
		owner = report;
		// The client code field's width comes from the company's year-start level, the same value
		// UnpaidHistoryPage uses to format client codes.
		clientField = new IntegerField(owner.config.getYearStartLevel());
		clientSearch = new ValidatedTextField(40);
		startDateField = new DateField();
		endDateField = new DateField();
		DataRow row = getRecord();
		row.setValueByName("CLIENTE", clientField);
		row.setValueByName("FECHAINI", startDateField);
		row.setValueByName("FECHAFIN", endDateField);
		ContactsPanel.addContactsWithSearch(this, clientField, clientSearch, "CLIENTES", "Cliente");
		GridFormPanel clientPanel = new GridFormPanel();
		clientPanel.setBorder(new LabeledBorder());
		clientPanel.addFieldWithExtra("Cliente:", clientField, clientSearch);
		GridFormPanel datesPanel = new GridFormPanel();
		datesPanel.setBorder(new LabeledBorder());
		datesPanel.addFieldRow("Vencimiento inicio:", startDateField);
		datesPanel.addFieldRow("Fin:", endDateField);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(clientPanel, "North");
		panel.add(datesPanel, "Center");
		getContentPane().add(panel);
	}
}
