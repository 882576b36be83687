/*
 * Action titled for making remittances; it keeps the given company settings and builds its
 * CollectAllRemittances view, passing itself.
 */
package app.accounting;

public class RemittanceTask extends BaseAction {
	CompanySettings remittance;
	CollectAllRemittances view;
	Object data;

	public RemittanceTask(ApplicationWindow mainWindow, CompanySettings rems) {
		super(mainWindow, "Realización de remesas");
		this.remittance = rems;
		view = new CollectAllRemittances(this);
	}
}
