/*
 * Holds the year, taxpayer type, cash and exclusion inputs for a 347 shipment and starts the work.
 * execute shows a preparation panel that is created on the first call. sendOne starts a
 * Mail347Sender for an existing shipment code.
 */
package app.accounting;

/**
 * Dialog for running preparation of 347 shipments.
 */
class Mail347PrepDialog extends BaseAction {
	
	CompanySettings company;

	/**
	 * The inputs live here rather than in the panel, because Mail347Sender reads them from this
	 * object.
	 */
	ValidatedTextField yearField = new IntegerField(4);
	OptionGroup tipoIvaField = new OptionGroup(false);
	OptionGroup cashField = new OptionGroup(false);
	private Mail347PrepPanel prepPanel;
	
	ObjectCheckBox excludeCheckbox = new ObjectCheckBox("Excluir facturas con fecha"
			+ " de documento de otro ejercicio.");

	public Mail347PrepDialog(ApplicationWindow context, CompanySettings company) {
		super(context, "Preparación del envío de e-mail para 347");
		this.company = company;
	}

	@Override
	public void execute() {
		if (prepPanel == null) {
			prepPanel = new Mail347PrepPanel(this, getContext());
		}
		prepPanel.showCentered();
	}
	
	public void sendOne(Integer pendingCode) {
		new Mail347Sender(this, pendingCode);
	}

}
