/*
 * Keeps the company settings and the cheque charge dialog, which other classes reach through this
 * owner.
 */
package app.accounting;

public class ChequeChargeWindow extends BaseAction {

	CompanySettings company;
	ChequeChargeDialog chequeDialog;

	public ChequeChargeWindow(ApplicationWindow top, CompanySettings company) {
		super(top, "Cargos de cheques y pagarés");
		this.company = company;
		this.chequeDialog = new ChequeChargeDialog(this);
	}
	
}
