package app.accounting;

/**
 * Card report over REPRESENTANTES with the base layout unchanged.
 */
public class RepresentativesReport extends CardForm {

	public RepresentativesReport(ApplicationWindow mainwindow2, CompanySettings companysettings) {
		this(mainwindow2, companysettings, true);
	}

	public RepresentativesReport(ApplicationWindow mainwindow2, CompanySettings companysettings, boolean flag) {
		super(mainwindow2, companysettings, "REPRESENTANTES");
		if (flag)
			showCardDialog();
	}
}
