package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Informe de ratios: pide las fechas y lo compone el procedimiento INFORME_RATIOS
 * ({@link RatiosReport}) con los valores del ejercicio y del anterior.
 */
public class RatiosMenu extends ReportJob {

	final CompanySettings settings;

	public RatiosMenu(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, "Informe de ratios");
		this.settings = settings;
		new Options(this);
	}

	@Override
	public ReportBuilder createLayout() {
		ReportBuilder builder = new RatiosReport();
		builder.setName(getOwnerName());
		// The title goes under the company name; without it the body starts at the page top.
		builder.setLabel(getTitle());
		return builder;
	}

	/** Fechas del informe: por defecto, del inicio del ejercicio a la fecha de trabajo. */
	static class Options extends ReportWindow {
		private DateField fromDate = new DateField();
		private DateField toDate = new DateField();

		Options(RatiosMenu owner) {
			super(owner);
			DataRow row = getRecord();
			// The column names FECHAINI and FECHAFIN are the parameters the report reads.
			row.setColumn("FECHAINI", fromDate);
			row.setColumn("FECHAFIN", toDate);
			setDefaultValue(fromDate, owner.settings.getDate(0));
			setDefaultValue(toDate, owner.settings.getDate(12));
			// Unlike initDateRange, no per-field year check is bound here, only the order of the
			// two dates.
			owner.settings.bindRangeValidator(this, fromDate, toDate);
			GridFormPanel panel = new GridFormPanel();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			panel.addFieldRow("Desde:", fromDate);
			panel.addFieldRow("Hasta:", toDate);
			panel.addVerticalSpace(4);
			panel.addFieldRow("Destino:", owner.ensureDestinations(true));
			getContentPane().add(panel);
		}
	}
}
