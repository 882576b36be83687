/*
 * Parameter dialog for the balance definition listing. The balance code entered goes into the
 * record as CODIGO, is paired with its name through a relation on BALANCES, and must be filled in.
 */
package app.accounting;

class BalanceWindow extends ReportWindow {
	final BalanceDefinitionListingForm parent;

	private ValidatedTextField balanceInput = new IntegerField(4);
	private ValidatedTextField nameInput = new ValidatedTextField(40);
	
	BalanceWindow(BalanceDefinitionListingForm parent) {
		super(parent);
		this.parent = parent;
		
		GridFormPanel panel = new GridFormPanel();
		panel.addFieldRow("Balance:",balanceInput);
		panel.addFieldRow("Nombre:", nameInput);
		getContentPane().add(panel);
		
		getRecord().setValueByName("CODIGO", balanceInput);
		
		DataRow params = new DataRow();
		params.setValueByName("CODIGO", balanceInput);
		params.setValueByName("NOMBRE", nameInput);
		addRelationPair("CODIGO", params, "BALANCES", "Balance");
		requireColumn("CODIGO", "Balance");
	}

}
