/*
 * Builds a one-record form over table PARAMOR for a depreciation journal and concept. Each code
 * field is paired with a name field through lookups in TDIARIOS and CONCONT, and the layout shows
 * each code beside its name.
 */
package app.accounting;

/**
 *
 *  Formulario de configuración de amortizaciones
**/

public class DepreciationFrame extends FormFrame {

	// ----
	// Atributos:

	private ValidatedTextField journalCode = new IntegerField(2);
	private ValidatedTextField journalName = new ValidatedTextField(30);
	private ValidatedTextField conceptCode = new IntegerField(3);
	private ValidatedTextField conceptName = new ValidatedTextField(15);



	public DepreciationFrame(ApplicationWindow parent) {
		super(parent);

		// Título
		buildForm();

		// Disposición de los elementos
		createLayout();
	}



	// Título

	private void buildForm() {
		GridTab form = new GridTab(this, "PARAMOR", "Configuración de amortizaciones");
		DataRow row = form.getRecord();
		row.addColumn("CODIGO");
		row.setColumn("DIARIO", journalCode);
		row.setColumn("CONCEPTO", conceptCode);

		form.setPrimaryKey("CODIGO");

		String caption = "Diario";
		form.addKeyLookupPair(journalCode, journalName, "TDIARIOS", caption);
		// setCaption is called here; CashBankAccountFrame calls requireField for the same kind of
		// field.
		form.setCaption(journalCode, caption);

		caption = "Concepto";
		form.addKeyLookupPair(conceptCode, conceptName, "CONCONT", caption);
		form.setCaption(conceptCode, caption);
	}



	// Disposición de los elementos

	private void createLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.addFieldWithExtra("Diario:", journalCode, journalName);
		panel.addFieldWithExtra("Concepto:", conceptCode, conceptName);

		getContentPane().add(panel);
	}
}
