/*
 * Parameter window for the 369 report. It binds two date fields to FECHAINI and FECHAFIN in the
 * parameter row, which prepareQuery reads. The dates are initialised by initDateRange, and the
 * fields are laid out with the destination chooser.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

class Model369ParamsPanel extends ReportWindow {
	private DateField startDate;
	private DateField endDate;
	final Model369Report owner;

	Model369ParamsPanel(Model369Report owner) {
		super(owner);
		this.owner = owner;
		startDate = new DateField();
		endDate = new DateField();

		DataRow row = getParameters();
		row.setColumn("FECHAINI", startDate);
		row.setColumn("FECHAFIN", endDate);
		PresetVatRegisterReport.initDateRange(this, startDate, endDate);

		GridFormPanel contentPane = new GridFormPanel();
		contentPane.setBorder(new EmptyBorder(8, 8, 8, 8));
		contentPane.addFieldWithText("Fecha inicio:", startDate, "  Fin:");
		contentPane.addComponent(endDate);
		contentPane.addVerticalSpace(4);
		contentPane.addFieldRow("Destino:", owner.ensureDestinations(true));

		getContentPane().add(contentPane);
	}
}
