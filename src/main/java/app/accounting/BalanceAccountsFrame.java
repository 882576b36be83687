/*
 * Builds a resizable window that lists account-type epígrafes beside the accounts assigned to
 * each, and both panels share its balance, group and epígrafe fields.
 */
package app.accounting;

public class BalanceAccountsFrame extends FormFrame {
	EpigrafeAccountsPanel accountsPanel;// Epígrafes de tipo cuenta
	EpigrafeAccountPanel accountPanel; // Cuentas asignadas al epígrafe
	// Valores a visualizar:
	ValidatedTextField balance = new IntegerField(3);
	ValidatedTextField epigrafe = new ValidatedTextField(15);
	ValidatedTextField grupo = new ValidatedTextField(1);

	public BalanceAccountsFrame(final ApplicationWindow mainWindow) {
		super(mainWindow);
		accountsPanel = new EpigrafeAccountsPanel(this);
		// The account panel must be created after accountsPanel, which it names as master, and
		// before buildLayout, which embeds its panel.
		accountPanel = new EpigrafeAccountPanel(this);
		accountsPanel.buildLayout();
		setResizable(true);
	}
}
