package app.accounting;

public class ChequeChargeWindow extends BaseAction {

	CompanySettings company;
	ChequeChargeDialog chequeDialog;

	public ChequeChargeWindow(MainWindow2 top, CompanySettings company) {
		super(top, "Cargos de cheques y pagarés");
		this.company = company;
		this.chequeDialog = new ChequeChargeDialog(this);
	}
	
}
