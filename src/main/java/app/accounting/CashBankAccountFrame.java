/*
 * Builds a one-record settings form over table PARCYP that holds a journal, a cash concept, a bank
 * concept and, when CompanySettings.isEnabled() returns true, a cash account. The constructor
 * first creates the account field from the settings, then buildForm binds fields to columns,
 * lookups and captions, and then createLayout places them in the window. buildForm and
 * createLayout test the same flag, so the bound columns and the shown rows stay in step.
 */
package app.accounting;

/**
 *
 * Ventana de configuración de diario y conceptos de caja y banco
 *
**/

public class CashBankAccountFrame extends FormFrame {

	// ----
	// Atributos:

	private ValidatedTextField journalCode = new IntegerField(2);
	private ValidatedTextField journalName = new ValidatedTextField(30);
	private ValidatedTextField cashConceptCode = new IntegerField(3);
	private ValidatedTextField cashConceptName = new ValidatedTextField(15);
	private ValidatedTextField bankConceptCode = new IntegerField(3);
	private ValidatedTextField bankConceptName = new ValidatedTextField(15);

	private ValidatedTextField cashAccount = null;
	private ValidatedTextField cashAccountName = new ValidatedTextField(40);



	// Constructor parametrizado

	public CashBankAccountFrame(ApplicationWindow parent, CompanySettings settings, String propName)
	{
		super(parent);
		// Created here rather than at its declaration because AccountField needs the settings; it
		// must exist before buildForm binds it to CUENTACAJA.
		cashAccount = new AccountField(settings);

		// Título (modelo y campos)
		buildForm(propName);

		// Disposición de los elementos en la ventana
		createLayout();
	}



	// ----
	// Ensamblado del título:

	private void buildForm(String propName)
	{
		GridTab form = new GridTab(this, "PARCYP", "Configuración de " + propName);
		form.setRestartNeeded(true);

		// Las columnas llevan como prefijo la inicial del nombre en mayúscula
		char prefix = Character.toUpperCase(propName.charAt(0));
		DataRow row = form.getRecord();
		// CODIGO is added without a bound field; it is the column named as primary key below.
		row.addColumn("CODIGO");
		// The three column names depend on propName: for example, "banco" gives prefix 'B' and
		// columns BDIARIO, BCONCAJ, BCONBAN. An empty propName makes charAt(0) throw.
		row.setColumn(prefix + "DIARIO", journalCode);
		row.setColumn(prefix + "CONCAJ", cashConceptCode);
		row.setColumn(prefix + "CONBAN", bankConceptCode);
		if (CompanySettings.isEnabled()) {
			row.setColumn("CUENTACAJA", cashAccount);
		}

		// Clave primaria
		form.setPrimaryKey("CODIGO");

		// Campos
		String caption = "Diario";
		// Each code field is paired with a name field and a lookup table; the two concepts share
		// table CONCONT.
		form.addKeyLookupPair(journalCode, journalName, "TDIARIOS", caption);
		form.requireField(journalCode, caption);

		caption = "Concepto de caja";
		form.addKeyLookupPair(cashConceptCode, cashConceptName, "CONCONT", caption);
		form.requireField(cashConceptCode, caption);

		caption = "Concepto de banco";
		form.addKeyLookupPair(bankConceptCode, bankConceptName, "CONCONT", caption);
		form.requireField(bankConceptCode, caption);

		// Same flag as the column binding above, so the cash account is bound, looked up and
		// required together or not at all.
		if (CompanySettings.isEnabled()) {
			caption = "Cuenta de caja";
			AccountRegistry.registerBasicAccount(form, cashAccount, cashAccountName, caption);
			form.requireField(cashAccount, caption);
		}
	}



	// ----
	// Disposición de los elementos en la ventana:

	private void createLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.addFieldWithExtra("Diario:", journalCode, journalName);
		panel.addFieldWithExtra("Concepto de caja:", cashConceptCode, cashConceptName);
		panel.addFieldWithExtra("Concepto de banco:", bankConceptCode, bankConceptName);

		// Repeats the flag check so the cash account row appears only when its column was bound.
		if (CompanySettings.isEnabled()) {
			panel.addVerticalSpace(4);
			panel.addFieldWithExtra("Cuenta de caja:", cashAccount, cashAccountName);
		}

		getContentPane().add(panel);
	}
}
