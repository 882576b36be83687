/*
 * Holds the VAT import action's state: the session, its movement level and the options panel,
 * which is built last, after both are set.
 */
package app.accounting;

public class VatImportFrame extends BaseAction {

	int fiscalYear;
	CompanySettings session;
	VatImportPanel optionsPanel;

	public VatImportFrame(ApplicationWindow mw, CompanySettings session) {
		super(mw,"Importación de IVA");
		fiscalYear = session.getMovementLevel();
		this.session = session;
		optionsPanel = new VatImportPanel(this);
	}

}
