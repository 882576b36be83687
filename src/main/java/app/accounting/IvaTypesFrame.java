/*
 * Frame for IVA rate types that stores the company's movement level as decimals for the form's
 * account fields and builds the IVATIPOS lookup dialog with code, percentage and surcharge
 * columns.
 */
package app.accounting;

public class IvaTypesFrame extends FormFrame {
	private CompanySettings company;
	int decimals;
	
	public IvaTypesFrame(ApplicationWindow parent, CompanySettings settings) {
		super(parent);
		setFrameIcon(IconRegistry.frameIcon);
		this.company = settings;
		decimals = company.getMovementLevel();
		new IvaTypesForm(this);
	}
	
	public static QueryDialog buildTable(ApplicationWindow parent) {
		QueryDialog queryDialog = new QueryDialog(parent, "Tipos de IVA", "IVATIPOS", "CODIGO");
		queryDialog.addColumn("CODIGO", " Código ", 4, "CODIGO");
		queryDialog.addNumericColumn("PORCENT", " Porcentaje ", 2, -1);
		queryDialog.addNumericColumn("REQUIV", " Recargo equiv. ", 2, -1);
		return queryDialog;
	}
}
