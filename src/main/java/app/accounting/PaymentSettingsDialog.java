package app.accounting;

/**
 * Configuration of cheques and promissory notes: the PARCYP concepts for cheques and promissory
 * notes and the bill accounts (TCUEPRO, TCUEACR) used for suppliers and creditors.
 */
public class PaymentSettingsDialog extends FormFrame {

	private ValidatedTextField chequeConceptCode = new IntegerField(3);
	private ValidatedTextField chequeConceptName = new ValidatedTextField(15);
	private ValidatedTextField noteConceptCode = new IntegerField(3);
	private ValidatedTextField noteConceptName = new ValidatedTextField(15);
	private ValidatedTextField supplierAccount;
	private ValidatedTextField supplierAccountName = new ValidatedTextField(40);
	private ValidatedTextField creditorAccount;
	private ValidatedTextField creditorAccountName = new ValidatedTextField(40);

	public PaymentSettingsDialog(ApplicationWindow parent, CompanySettings settings)
	{
		super(parent);
		// AccountField needs the company settings, so both account fields are built here rather
		// than at their declarations.
		supplierAccount = new AccountField(settings);
		creditorAccount = new AccountField(settings);

		GridTab form = new GridTab(this, "PARCYP", "Configuración de cheques y pagarés");
		form.setRestartNeeded(true);
		DataRow row = form.getRecord();
		// CODIGO is the key of the PARCYP row and is not shown on the panel.
		row.addColumn("CODIGO");
		row.setColumn("PCONCHE", chequeConceptCode);
		row.setColumn("PCONPAG", noteConceptCode);
		row.setColumn("TCUEPRO", supplierAccount);
		row.setColumn("TCUEACR", creditorAccount);
		form.setPrimaryKey("CODIGO");

		// caption is reused for each field. The same text labels the lookup and the field's
		// caption, so both name it alike.
		String caption = "Concepto de cheques";
		// Both concepts are looked up in CONCONT.
		form.addSearchRelation("CODIGO", new DataRow(chequeConceptCode, chequeConceptName), "CONCONT", caption);
		form.setCaption(chequeConceptCode, caption);
		caption = "Concepto de pagarés";
		form.addSearchRelation("CODIGO", new DataRow(noteConceptCode, noteConceptName), "CONCONT", caption);
		form.setCaption(noteConceptCode, caption);
		caption = "Cuenta de efectos de proveedores";
		AccountRegistry.registerBasicAccount(form, supplierAccount, supplierAccountName, caption);
		form.setCaption(supplierAccount, caption);
		caption = "Cuenta de efectos de acreedores";
		AccountRegistry.registerBasicAccount(form, creditorAccount, creditorAccountName, caption);
		form.setCaption(creditorAccount, caption);

		GridFormPanel panel = new GridFormPanel();
		panel.addFieldWithExtra("Concepto de cheques:", chequeConceptCode, chequeConceptName);
		panel.addFieldWithExtra("Concepto de pagarés:", noteConceptCode, noteConceptName);
		panel.addVerticalSpace(4);
		panel.addFieldWithExtra("Efectos de proveedores:", supplierAccount, supplierAccountName);
		panel.addFieldWithExtra("Efectos de acreedores:", creditorAccount, creditorAccountName);
		getContentPane().add(panel);
	}
}
