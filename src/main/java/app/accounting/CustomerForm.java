/*
 * Edits a customer of the CLIENTES table across the General, Económicos, Otros, Facturae and
 * Observaciones tabs. The constructor creates the fields that depend on settings and adds
 * listeners for tax type and surcharge. Only when setupQuery is true does it call configureQuery,
 * which binds the detail columns, the lookups, the default bank account relation (CLICUBAN) and
 * the vacation validators. setupFields then lays the tabs out. save sends a new client with a
 * typed IBAN through a two-step path: it saves the client row first and then inserts that client's
 * bank account 1.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CustomerForm extends PartyDetailForm {
	protected ObjectCheckBox surchargeCheck = new ObjectCheckBox(" Recargo de equivalencia");
	private DecimalField retentionPercent = new DecimalField(4, 2);
	protected IntegerField vacStartDay1 = new IntegerField(2);
	protected IntegerField vacStartMonth1 = new IntegerField(2);
	protected IntegerField vacEndDay1 = new IntegerField(2);
	protected IntegerField vacEndMonth1 = new IntegerField(2);
	protected IntegerField vacStartDay2 = new IntegerField(2);
	protected IntegerField vacStartMonth2 = new IntegerField(2);
	protected IntegerField vacEndDay2 = new IntegerField(2);
	protected IntegerField vacEndMonth2 = new IntegerField(2);
	/**
	 * Bound twice: to CUEBAN of the client row in fillRecord and to CODIGO of the CLICUBAN row in
	 * configureQuery, so it selects which bank account the Económicos fields show.
	 */
	protected lib.util.SimpleValueHolder bankAccount = new lib.util.SimpleValueHolder();
	protected ValidatedTextField iban = new ValidatedTextField(34, true);
	protected ValidatedTextField bankEntity = new NumericField(4, true);
	protected ValidatedTextField bankBranch = new NumericField(4, true);
	protected ValidatedTextField bankCheckDigit = new NumericField(2);
	protected ValidatedTextField bankAccountNumber = new NumericField(10, true);
	protected ValidatedTextField bic = new ValidatedTextField(11, true);
	protected ValidatedTextField mandateId = new ValidatedTextField(11);
	protected ValidatedTextField signatureDate = new DateField();
	protected ValidatedTextField bankName = new ValidatedTextField(40);
	protected ValidatedTextField representative;
	protected ValidatedTextField representativeName;
	protected ObjectCheckBox assignCollections;
	protected ValidatedTextField withholdingAccount;
	protected ValidatedTextField withholdingAccountName;
	protected ValidatedTextField discountAccount;
	protected ValidatedTextField discountAccountName;
	protected ValidatedTextField financeAccount;
	protected ValidatedTextField financeAccountName;
	OptionGroup taxType;
	ValidatedTextField facturaeBank;
	ValidatedTextField facturaeBankName;
	final CustomerPage parent;

	/**
	 * When setupQuery is false, nothing from configureQuery is bound here: no columns, relations,
	 * lookups or vacation validators.
	 */
	protected CustomerForm(CustomerPage parent, boolean setupQuery) {
		super(parent, "CLIENTES", "CLIENTE", "Clientes");
		this.parent = parent;
		// These fields are created here rather than at declaration because their sizes or settings
		// come from parent.settings, which is only reachable through the constructor argument.
		representative = new IntegerField(parent.settings.getYearStartLevel());
		representativeName = new ValidatedTextField(34);
		assignCollections = new ObjectCheckBox("Asignar cobros al representante");
		withholdingAccount = new AccountField(parent.settings);
		withholdingAccountName = new ValidatedTextField(40);
		discountAccount = new AccountField(parent.settings);
		discountAccountName = new ValidatedTextField(40);
		financeAccount = new AccountField(parent.settings);
		financeAccountName = new ValidatedTextField(40);
		taxType = new OptionGroup(false);
		facturaeBank = new IntegerField(parent.settings.getYearStartLevel());
		facturaeBankName = new ValidatedTextField(40);
		// Only on a new record, and only when the callback argument is true, the tax type is
		// preselected: "F" when the tax id passes isValidNif, "J" otherwise. The validator always
		// returns true, so it never blocks input.
		taxId.addValidator(gained -> {
			if (gained && isNewRecord())
				taxType.setObject(TaxIdValidator.isValidNif(taxId.getStringValue()) ? "F" : "J");
			return true;
		});
		// The surcharge box is editable only while IVA is checked. Unchecking IVA also clears it,
		// so it cannot be left selected with IVA off through this listener.
		taxField.addItemListener(event -> {
			boolean nuevoValor = taxField.isSelected();  // True = con IVA
			this.setEnabledFor(surchargeCheck, nuevoValor);
			if (!nuevoValor)
				surchargeCheck.setSelected(false); // Desmarcar check si se desmarca IVA
		});
		taxType.refresh();
		taxType.addItem("Persona jurídica", "J");
		taxType.addItem("Persona física", "F");
		if (setupQuery)
			configureQuery();
	}

	@Override
	protected void configureQuery() {
		super.configureQuery();
		bindColumns("CODIGO,NOMBREF,NOMBREC,DNICIF", "CLIENTES");
		// A record filled by fillRecord becomes the CLIENTES detail table, keyed by CODIGO.
		DataRow rec = new DataRow();
		fillRecord(rec);
		addDetailTable("CODIGO", rec, "CLIENTES");
		ContactsPanel.addContactsWithSearch(this, representative, representativeName, "REPRESENTANTES", "Representante");
		// The three accounts are registered only under the same condition that buildOtherTab uses
		// to add the "Cuentas" tab.
		if (CompanySettings.isEnabled()) {
			AccountRegistry.registerBasicAccount(this, withholdingAccount, withholdingAccountName,
					"Cuenta de retención fiscal");
			AccountRegistry.registerBasicAccount(this, discountAccount, discountAccountName,
					"Cuenta de descuento por pronto pago");
			AccountRegistry.registerBasicAccount(this, financeAccount, financeAccountName,
					"Cuenta de gastos financieros");
		}
		// A fresh record for the default bank account: code supplies CLIENTE and bankAccount
		// supplies CODIGO, joining CLICUBAN on both.
		rec = new DataRow();
		rec.setColumn("CLIENTE", code);
		rec.setColumn("CODIGO", bankAccount);
		rec.setColumn("IBAN", iban);
		rec.setColumn("ENTIDAD", bankEntity);
		rec.setColumn("SUCURSAL", bankBranch);
		rec.setColumn("DCONTROL", bankCheckDigit);
		rec.setColumn("CUENTA", bankAccountNumber);
		rec.setColumn("BIC", bic);
		rec.setColumn("IDMANDATO", mandateId);
		rec.setColumn("FECHAFIRMA", signatureDate);
		rec.setColumn("NOMBRE", bankName);
		showMessage("CLIENTE,CODIGO", rec, "CLICUBAN");
		ContactsPanel.addContactsWithSearch(this, facturaeBank, facturaeBankName, "BANCOS", "Banco Facturae");
		bindEconomicFields();
		// The CCC parts are read-only. The surcharge box starts disabled until the IVA listener
		// enables it.
		setEnabledFor(bankEntity, false);
		setEnabledFor(bankBranch, false);
		setEnabledFor(bankAccountNumber, false);
		setEnabledFor(surchargeCheck, false);
		// Each vacation period (start day/month, end day/month) is checked as a group; on failure,
		// focus returns to that period's start day.
		handleResult(new VacationPeriodValidator(vacStartDay1, vacStartMonth1, vacEndDay1, vacEndMonth1,
				() -> SwingStyle.requestFocusLater(vacStartDay1)));
		handleResult(new VacationPeriodValidator(vacStartDay2, vacStartMonth2, vacEndDay2, vacEndMonth2,
				() -> SwingStyle.requestFocusLater(vacStartDay2)));
	}

	/**
	 * The CLICUBAN relation only reads the default account, and reading it again before saving, for
	 * an account 1 not yet stored, empties it. So the account typed in "Económicos" for a new client
	 * is kept here and stored as the client's account 1, which CUEBAN names, as ContactImporter does.
	 */
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Existing records, and new ones with no IBAN typed, take the normal save.
		if (!isNewRecord() || iban.getObject() == null) {
			super.save();
			return;
		}
		// Captured before super.save, in the order of INSERT placeholders 2 to 6: IBAN, BIC,
		// IDMANDATO, FECHAFIRMA, NOMBRE.
		Object[] typed = {iban.getObject(), bic.getObject(), mandateId.getObject(), signatureDate.getObject(),
				bankName.getObject()};
		// Setting CUEBAN to 1 before super.save makes the stored client row point at the account
		// inserted next.
		bankAccount.setObject(1);
		super.save();
		// The insert runs after super.save, so the client row exists; CODIGO is the literal 1.
		// refreshRelations then rereads CLICUBAN so the form shows the stored account.
		executeQuery(() -> {
			try (PreparedStatement ps = getConnection().prepareStatement(
					"INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,BIC,IDMANDATO,FECHAFIRMA,NOMBRE) VALUES (?,1,?,?,?,?,?)")) {
				ps.setObject(1, code.getObject());
				for (int i = 0; i < typed.length; i++)
					ps.setObject(i + 2, typed[i]);
				ps.executeUpdate();
			}
			refreshRelations();
		});
	}

	/**
	 * Maps the CLIENTES detail columns to their form fields; configureQuery calls it to build the
	 * detail record.
	 */
	protected void fillRecord(DataRow rec) {
		rec.setColumn("TIPO", type);
		rec.setColumn("CODIGO", code);
		rec.setColumn("IVA", taxField);
		rec.setColumn("REQUIV", surchargeCheck);
		rec.setColumn("PORRET", retentionPercent);
		rec.setColumn("MONEDA", currencyCode);
		rec.setColumn("FORMAPAGO", paymentFormCode);
		rec.setColumn("DFPAGO1", paymentDay1);
		rec.setColumn("DFPAGO2", paymentDay2);
		rec.setColumn("PAGOSPDT", discount);
		rec.setColumn("VACINID1", vacStartDay1);
		rec.setColumn("VACINIM1", vacStartMonth1);
		rec.setColumn("VACFIND1", vacEndDay1);
		rec.setColumn("VACFINM1", vacEndMonth1);
		rec.setColumn("VACINID2", vacStartDay2);
		rec.setColumn("VACINIM2", vacStartMonth2);
		rec.setColumn("VACFIND2", vacEndDay2);
		rec.setColumn("VACFINM2", vacEndMonth2);
		rec.setColumn("CUEBAN", bankAccount);
		rec.setColumn("REPRESENTANTE", representative);
		rec.setColumn("REPASIGCOBROS", assignCollections);
		rec.setColumn("CURETFIS", withholdingAccount);
		rec.setColumn("CUDPPAGO", discountAccount);
		rec.setColumn("CUGASFIN", financeAccount);
		rec.setColumn("FACETIPO", taxType);
		rec.setColumn("FACEBANCO", facturaeBank);
	}

	/**
	 * Builds the "Económicos" panel. showMore adds the pending-payments and
	 * representative rows, and puts key listeners on the last vacation field.
	 */
	protected JComponent buildEconomicPanel(boolean showMore) {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addFieldWithExtra("Moneda:", currencyCode, currencyName);
		form.addFieldWithExtra("Forma de pago:", paymentFormCode, paymentFormName);
		form.addFieldWithExtra("Días fijos de pago:", paymentDay1, paymentDay2);
		// With showMore false, the pending-payments, assign-collections and representative rows
		// are left out of the panel.
		if (showMore) {
			form.addLabel("  Pagos pdtes:");
			form.addComponent(discount);
			form.addFieldRow("", assignCollections);
			form.addFieldWithExtra("Representante:", representative, representativeName);
		}
		GridFormPanel vacation = new GridFormPanel();
		vacation.setBorder(new LabeledBorder());
		vacation.addFieldRow("Periodo vacacional  1.  Inicio:", vacStartDay1);
		vacation.addComponent(vacStartMonth1);
		vacation.addLabel("Fin:");
		vacation.addComponent(vacEndDay1);
		vacation.addComponent(vacEndMonth1);
		vacation.addLabel("(día y mes)");
		vacation.addFieldRow("''        2.  Inicio:", vacStartDay2);
		vacation.addComponent(vacStartMonth2);
		vacation.addLabel("Fin:");
		vacation.addComponent(vacEndDay2);
		vacation.addComponent(vacEndMonth2);
		vacation.addLabel("    ''    ");
		if (showMore) {
			vacation.addIcon(IconRegistry.separator);
			parent.addKeyListeners(vacEndMonth2);
		}
		GridFormPanel panel2 = new GridFormPanel();
		panel2.setBorder(new LabeledBorder("Cuenta bancaria por defecto:"));
		panel2.addFieldRow("CCC - Entidad:", bankEntity);
		panel2.addLabel("Sucursal:");
		panel2.addComponent(bankBranch);
		panel2.addLabel("DC:");
		panel2.addComponent(bankCheckDigit);
		panel2.addLabel("Cuenta:");
		panel2.addComponent(bankAccountNumber);
		panel2.addFieldRow("IBAN:", iban);
		panel2.addFieldRow("  BIC:", bic);
		panel2.addFieldRow("ID mandato:", mandateId);
		panel2.addLabeledComponent(" Fecha firma:", signatureDate);
		panel2.addFieldRow("Banco:", bankName);
		// Stacks the tax, payment, vacation and bank panels in that order; only the bank panel is
		// added with the extra argument 1.
		LinearPanel mainPanel = new LinearPanel(true);
		mainPanel.add(buildTaxPanel());
		mainPanel.add(form);
		mainPanel.add(vacation);
		mainPanel.add(panel2, 1);
		return mainPanel;
	}

	private GridFormPanel buildTaxPanel() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addCell(taxField);
		form.addLabelCell("    ");
		form.addCell(surchargeCheck);
		form.addFieldWithText("    Retención fiscal:", retentionPercent, "%");
		return form;
	}

	/**
	 * Three rows, each an account code followed by its name and closed with newRow: withholding,
	 * prompt-payment discount, financial charges.
	 */
	protected GridFormPanel buildAccountsPanel() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabelRow("Retención fiscal:");
		form.addCell(withholdingAccount);
		form.addComponent(withholdingAccountName);
		form.newRow();
		form.addLabelRow("Descuento pronto pago:");
		form.addCell(discountAccount);
		form.addComponent(discountAccountName);
		form.newRow();
		form.addLabelRow("Gastos financieros:");
		form.addCell(financeAccount);
		form.addComponent(financeAccountName);
		form.newRow();
		return form;
	}

	/**
	 * The "Cuentas" tab appears only when CompanySettings.isEnabled() is true, the same check
	 * configureQuery uses to register those accounts.
	 */
	protected JComponent buildOtherTab() {
		TabbedPane wrapperTabs = new TabbedPane();
		wrapperTabs.addTab("Bancos", parent.bankAccountPage.buildPanel());
		wrapperTabs.addTab("Clasificación", parent.buildClassificationPanel());
		if (CompanySettings.isEnabled())
			wrapperTabs.addTab("Cuentas", buildAccountsPanel());
		wrapperTabs.addTab("Documentos", createMainPanel());
		return wrapperTabs;
	}

	@Override
	protected void setupFields() {
		SwingStyle.installKeyNavigation(mainPanel, taxField);
		tabs.addTab("General", buildAddressPanel());
		// Economic panel built with showMore true, so it includes the representative rows and the
		// key listeners on the last vacation field.
		tabs.addTab("Económicos", buildEconomicPanel(true));
		tabs.addTab("Otros", buildOtherTab());
		addFacturaeTab(tabs);
		tabs.addTab("Observaciones", notes);
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(buildHeaderPanel(), BorderLayout.NORTH);
		panel2.add(tabs, BorderLayout.CENTER);
		getContentContainer().add(panel2);
	}

	protected void addFacturaeTab(TabbedPane wrapperTabs) {
		// The Facturae tab content is built by the bank page's buildFacturaePanel, which returns a panel.
		wrapperTabs.addTab("Facturae", parent.bankPage.buildFacturaePanel());
	}

}
