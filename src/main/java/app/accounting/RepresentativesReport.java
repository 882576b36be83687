package app.accounting;

/**
 * Card report over REPRESENTANTES with the base layout unchanged.
 */
public class RepresentativesReport extends CardForm {

	public RepresentativesReport(ApplicationWindow owner, CompanySettings companysettings) {
		this(owner, companysettings, true);
	}

	public RepresentativesReport(ApplicationWindow owner, CompanySettings companysettings, boolean flag) {
		super(owner, companysettings, "REPRESENTANTES");
		if (flag)
			showCardDialog();
	}
}
