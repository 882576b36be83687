/*
 * Holds the inventory import action's state: the session's movement level, used to adjust account
 * lengths, and the options panel the task reads.
 */
package app.accounting;

public class InventoryImportFrame extends BaseAction {

	int fiscalYear;
	InventoryImportPanel optionsPanel;

	public InventoryImportFrame(ApplicationWindow mw, CompanySettings session) {
		super(mw,"Importación de inventario contable");
		fiscalYear = session.getMovementLevel();
		optionsPanel = new InventoryImportPanel(this);
	}

}
