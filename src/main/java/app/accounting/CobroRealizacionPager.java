/*
 * Provides the collection window for realization, opening a reused RealizationWindow to carry it
 * out and turning off the grid's automatic run whenever the where clause is built.
 */
package app.accounting;

@SuppressWarnings("serial")
class CobroRealizacionPager extends CollectionWindow {
	private RealizationWindow assignmentHelper;
	final CobroRealizacionDialog owner;
	
	CobroRealizacionPager(CobroRealizacionDialog dialog)
	{
		super(dialog, dialog.owner, dialog.getTitle());
		owner = dialog;
	}

	@Override
	protected void registerPaymentForm(int type, boolean enabled) {
		// The stored flag is the inverse of enabled. Example: type 3 with enabled true sets FPAGT3
		// to false.
		getRecord().setValueByName("FPAGT" + type, Boolean.valueOf(!enabled));
	}

	@Override
	@SuppressWarnings("synthetic-access")
	protected void realize()
		{
		// The window is created on the first realization and reused afterwards.
		if (assignmentHelper == null)
			assignmentHelper = new RealizationWindow(owner);
		assignmentHelper.showCentered();
	}

	@Override
	protected String buildWhereClause() {
		collectionTable.setAutoRun(false);
		return super.buildWhereClause();
	}
}
