/*
 * Holds the account import action's state: the session's movement level, used to adjust account
 * code length, and the options panel the import task reads.
 */
package app.accounting;

public class AccountImportFrame extends BaseAction {

	int fiscalYear;
	AccountImportPanel optionsPanel;

	public AccountImportFrame(ApplicationWindow mw, CompanySettings session) {
		super(mw,"Importación de cuentas");
		fiscalYear = session.getMovementLevel();
		optionsPanel = new AccountImportPanel(this);
	}

}
