/*
 * Card report over REPRESENTANTES whose two-argument constructor opens the card dialog
 * immediately.
 */
package app.accounting;

public class RepresentativesReport extends CardForm {

	public RepresentativesReport(ApplicationWindow window, CompanySettings settings) {
		this(window, settings, true);
	}

	public RepresentativesReport(ApplicationWindow window, CompanySettings settings, boolean showDialog) {
		super(window, settings, "REPRESENTANTES");
		if (showDialog)
			showCardDialog();
	}
}
