package app.accounting;

/**
 * Contact form of a trading party (client, supplier or creditor): the CONTACTOS row plus the
 * economic fields its own table shares (IVA, currency, payment form, fixed payment days and
 * pending payments). Subclasses bind them in their fillRecord and call bindEconomicFields last.
 */
public abstract class PartyDetailForm extends BaseContactForm {
	final ContactTabsForm window;
	/** Column of the classification table (CLITIPOS...) that holds the party code. */
	protected final String rowName;
	protected ObjectCheckBox taxField = new ObjectCheckBox(" Con IVA");
	protected ValidatedTextField currencyCode = new IntegerField(3);
	protected ValidatedTextField currencyName = new ValidatedTextField(30);
	protected ValidatedTextField paymentFormCode = new IntegerField(2);
	protected ValidatedTextField paymentFormName = new ValidatedTextField(30);
	protected ValidatedTextField paymentDay1 = new IntegerField(2);
	protected ValidatedTextField paymentDay2 = new IntegerField(2);
	protected ValidatedTextField discount = new DecimalField(9, 2);

	protected PartyDetailForm(ContactTabsForm window, String tableName, String rowName, String label) {
		super(window, tableName, label);
		this.window = window;
		this.rowName = rowName;
		// The width of the party code comes from the company settings.
		this.code = new IntegerField(window.settings.getYearStartLevel());
		// CLIENTES uses the client prefix, ACREEDORES the creditor prefix, and any other table the
		// supplier prefix.
		bindAccount(window.settings, "CLIENTES".equals(tableName) ? window.settings.getClientAccountPrefix()
			: "ACREEDORES".equals(tableName) ? window.settings.getCreditorAccountPrefix() : window.settings.getSupplierAccountPrefix());
		// The window keeps only the last form built for it.
		window.form = this;
	}

	/**
	 * Lookups of the economic fields; runs after the party table is linked.
	 */
	protected void bindEconomicFields() {
		DataRow currency = new DataRow();
		currency.setColumn("CODIGO", currencyCode);
		currency.setColumn("NOMBRE", currencyName);
		// The code and name columns of MONEDAS are bound to the two currency fields, and
		// FORMASPAGO to the payment form fields below.
		addSearchRelation("CODIGO", currency, "MONEDAS", "Moneda");
		DataRow paymentForm = new DataRow();
		paymentForm.setColumn("CODIGO", paymentFormCode);
		paymentForm.setColumn("NOMBRE", paymentFormName);
		addSearchRelation("CODIGO", paymentForm, "FORMASPAGO", "Forma de pago");
		// New parties are taxed by default and have no pending payments.
		setFieldDefault(taxField, Boolean.TRUE);
		setFieldDefault(discount, DecimalConstants.zero);
		// Their currency is the accounting currency (1), the only one remittances take.
		setFieldDefault(currencyCode, 1);
	}
}
