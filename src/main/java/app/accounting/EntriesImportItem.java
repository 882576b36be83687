package app.accounting;

/**
 * Dialog that keeps the fiscal year and the options panel for the journal entries import task.
 */
public class EntriesImportItem extends BaseAction {

	int fiscalYear;
	JournalImportPanel panel6;

	public EntriesImportItem(ApplicationWindow mw, CompanySettings session) {
		super(mw,"Importación de asientos");
		// The account length used for imported codes is taken from this value.
		fiscalYear = session.getMovementLevel();
		// The panel is made after fiscalYear is set, and it receives this item.
		panel6 = new JournalImportPanel(this);
	}

}
