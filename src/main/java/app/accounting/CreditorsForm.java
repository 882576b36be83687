package app.accounting;

/** 
* Fichas de acreedores.
*/
public class CreditorsForm extends SupplierWindow {

//[protected attributes]------------------------------------------------------------------------

	/** Referencia al mantenimiento en la ventana. */
	protected CreditorsList list;

//[public members]------------------------------------------------------------------------------

	/**
	* Constructor.
	*/
	public CreditorsForm(ApplicationWindow bg, CompanySettings size) {
		// The public constructor always builds the panel and prepares it.
		this(bg, size, true);
	}
	
//[protected members]---------------------------------------------------------------------------

	/**
	* Constructor.
	*/
	protected CreditorsForm(ApplicationWindow bg, CompanySettings size, boolean flag) {
		// Passing true in flag builds the panel here. A subclass can pass false and call initPanel
		// and createRestorer itself, in that order, because createRestorer uses the list that
		// initPanel sets.
		super(bg, size, false);
		if(flag) {
			initPanel();
			createRestorer();
		}
	}
	
	/** 
	* Construye el panel principal. 
	*/
	@Override
	protected void initPanel(){
		list = createPanel();
	}


	/** 
	* Prepara el mantenimiento. 
	*/
	@Override
	protected void createRestorer() {
		list.setupFields();
	}
	
	/**
	* Construye el panel.
	*/
	@Override
	protected CreditorsList createPanel(){
		return new CreditorsList(this, true);
	}
	
	
	/**
	 * The window is registered under the key "FichasAcreedores", so this call must use that same
	 * key.
	 */
	@Override
	public void printCard() {
		getMainWindow().runReport("FichasAcreedores", list.getRecord());
	}
}
