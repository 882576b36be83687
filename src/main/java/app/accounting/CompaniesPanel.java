/*
 * Frame for company records that builds its list panel at construction with no chained form, and
 * offers a static factory for the company query dialog.
 */
package app.accounting;

public class CompaniesPanel extends FormFrame {

	ValidatedTextField companyCodeField = new IntegerField(4);
	ValidatedTextField companyNameField = new ValidatedTextField(40);
	CompanyDialog listPanel = new CompanyDialog(this);
	DeleteExerciseDialog detailPanel = new DeleteExerciseDialog(this);

	public CompaniesPanel(ApplicationWindow context) {
		super(context);
		listPanel.setChainedForm((DataForm) null);
		listPanel.buildLayout();
	}

	/**
	 * Listing over EMPRESAS whose widths 4 and 40 equal those of the code and name fields above.
	 */
	public static QueryDialog buildListing(ApplicationWindow context) {
		return new QueryDialog(context, "Empresas", "EMPRESAS", 4, 40);
	}

}
