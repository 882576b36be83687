package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Banks window: the bank contact with its BANCOS row (account, SEPA data, cheque formats and
 * remittance risk). The report action prints the bank's record card.
 */
public class BankListPage extends ContactsPanel {
	BankForm form;

	public BankListPage(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, settings);
		setPrintAction(true);
		// configureQuery binds the fields that setupFields lays out, so it runs first.
		form = new BankForm(this);
		form.configureQuery();
		form.setupFields();
	}

	@Override
	public void printCard() {
		getMainWindow().runReport("FichasBancos", form.getRecord());
	}

	/**
	 * Lookup of banks with their remittance risk: limit, current and available (limit minus current).
	 */
	public static QueryDialog buildColumns(ApplicationWindow mainWindow, CompanySettings settings) {
		// The grid reads CONTACTOS rows. BANCOS B is joined on TIPO,CODIGO to supply the risk
		// columns.
		QueryDialog grid = new BankGrid(mainWindow, "Bancos - Riesgos", "CONTACTOS", "TIPO,CODIGO", 1);
		grid.addColumn("CODIGO", " Código ", settings.getYearStartLevel(), "TIPO,CODIGO");
		grid.addLookupColumn("NOMBREF", "Nombre fiscal", 30, "TIPO,NOMBREF,CODIGO");
		grid.addInputField("TIPO,CODIGO", "TIPO,CODIGO", "BANCOS B");
		grid.addNumericColumn("B.RLIMITE", "Límite", 9, 2);
		grid.addNumericColumn("B.RACTUAL", "Actual", 9, 2);
		// Available is limit minus current, and blank if either is null. For example, a limit of
		// 5000.00 and a current of 1200.00 give 3800.00, and a current above the limit gives a
		// negative figure.
		grid.addSizedFunctionColumn("Disponible", 9, 2, (java.util.function.Function<DataRow, Object>) row -> row.getDecimal("B.RLIMITE") == null || row.getDecimal("B.RACTUAL") == null ? null
			: row.getDecimal("B.RLIMITE").subtract(row.getDecimal("B.RACTUAL")));
		return grid;
	}

	/** Grid whose rows always open the BANCOS form. */
	static final class BankGrid extends QueryDialog {
		BankGrid(ApplicationWindow mainWindow, String title, String table, String keys, int fixedKeys) {
			super(mainWindow, title, table, keys, fixedKeys);
		}

		@Override
		public String keyOf(DataRow row) {
			// Every row maps to the BANCOS form, whatever its contents.
			return "BANCOS";
		}
	}

	static class BankForm extends BaseContactForm {
		/**
		 * IBAN holds up to 34 characters and BIC up to 11, the maximum lengths in those standards.
		 */
		private final ValidatedTextField iban = new ValidatedTextField(34, true);
		private final ValidatedTextField bic = new ValidatedTextField(11, true);
		private final ValidatedTextField entity = new NumericField(4, true);
		private final ValidatedTextField branch = new NumericField(4, true);
		private final ValidatedTextField checkDigit = new NumericField(2);
		private final ValidatedTextField number = new NumericField(10, true);
		private final ValidatedTextField riskLimit = new DecimalField(11, 2);
		private final ValidatedTextField riskCurrent = new DecimalField(11, 2);
		private final ValidatedTextField riskDays = new IntegerField(3);
		private final ValidatedTextField remittanceNorm = new ValidatedTextField(2);
		private final ValidatedTextField remittanceSuffix = new ValidatedTextField(3);
		private final ValidatedTextField creditorId = new ValidatedTextField(35);
		private final ValidatedTextField debitSeries = new ValidatedTextField(2);
		private final ValidatedTextField debitSuffix = new ValidatedTextField(3);
		private final ValidatedTextField chequeFormat = new IntegerField(3);
		private final ValidatedTextField noteFormat = new IntegerField(3);
		final BankListPage owner;

		BankForm(BankListPage owner) {
			super(owner, "BANCOS", "Bancos");
			this.owner = owner;
			// The code width follows the company's year start level, and the code is set before
			// bindAccount runs.
			this.code = new IntegerField(owner.company.getYearStartLevel());
			// The linked account uses the company's bank account prefix.
			bindAccount(owner.company, owner.company.getBankAccountPrefix());
		}

		@Override
		protected void configureQuery() {
			super.configureQuery();
			bindColumns("CODIGO,NOMBREF,NOMBREC,DNICIF", "BANCOS");
			DataRow bank = new DataRow();
			bank.setColumn("TIPO", type);
			bank.setColumn("CODIGO", code);
			bank.setColumn("IBAN", iban);
			bank.setColumn("BIC", bic);
			bank.setColumn("ENTIDAD", entity);
			bank.setColumn("SUCURSAL", branch);
			bank.setColumn("DCONTROL", checkDigit);
			bank.setColumn("NCUENTA", number);
			bank.setColumn("RLIMITE", riskLimit);
			bank.setColumn("RACTUAL", riskCurrent);
			bank.setColumn("RDIAS", riskDays);
			bank.setColumn("REMNORMA", remittanceNorm);
			bank.setColumn("REMSUFIJO", remittanceSuffix);
			bank.setColumn("REMIDACR", creditorId);
			bank.setColumn("DOMSERIE", debitSeries);
			bank.setColumn("DOMSUFIJO", debitSuffix);
			bank.setColumn("FORCHEQUE", chequeFormat);
			bank.setColumn("FORPAGARE", noteFormat);
			// The BANCOS row is keyed by CODIGO, which it shares with the contact. TIPO comes from
			// the base form.
			addDetailTable("CODIGO", bank, "BANCOS");
			// The current risk is kept by the remittance processes.
			setEnabledFor(riskCurrent, false);
			// A new bank starts with zero risk, zero days and remittance suffix "000".
			setFieldDefault(riskLimit, DecimalConstants.zero);
			setFieldDefault(riskCurrent, DecimalConstants.zero);
			setFieldDefault(riskDays, 0);
			setFieldDefault(remittanceSuffix, "000");
		}

		@Override
		protected void setupFields() {
			tabs.addTab("General", buildAddressPanel());
			tabs.addTab("Bancarios", buildBankPanel());
			tabs.addTab("Observaciones", notes);
			tabs.addTab("Documentos", createMainPanel());
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(buildHeaderPanel(), BorderLayout.NORTH);
			panel.add(tabs, BorderLayout.CENTER);
			getContentContainer().add(panel);
		}

		private JComponent buildBankPanel() {
			GridFormPanel account = new GridFormPanel();
			account.setBorder(new LabeledBorder("Cuenta"));
			account.addFieldRow("IBAN:", iban);
			account.addLabeledComponent(" BIC:", bic);
			account.addFieldRow("CCC - Entidad:", entity);
			account.addLabel("Sucursal:");
			account.addComponent(branch);
			account.addLabel("DC:");
			account.addComponent(checkDigit);
			account.addLabel("Cuenta:");
			account.addComponent(number);
			GridFormPanel risk = new GridFormPanel();
			risk.setBorder(new LabeledBorder("Riesgo de remesas"));
			risk.addFieldRow("Límite:", riskLimit);
			risk.addLabeledComponent(" Actual:", riskCurrent);
			risk.addLabeledComponent(" Días:", riskDays);
			GridFormPanel sepa = new GridFormPanel();
			sepa.setBorder(new LabeledBorder("Remesas y domiciliaciones"));
			sepa.addFieldRow("Norma remesas:", remittanceNorm);
			sepa.addLabeledComponent(" Sufijo:", remittanceSuffix);
			sepa.addFieldRow("Id. acreedor:", creditorId);
			sepa.addFieldRow("Domiciliaciones - Serie:", debitSeries);
			sepa.addLabeledComponent(" Sufijo:", debitSuffix);
			sepa.addFieldRow("Formato cheques:", chequeFormat);
			sepa.addFieldRow("Formato pagarés:", noteFormat);
			// Only the last field of this panel gets the page's key listeners.
			owner.addKeyListeners(noteFormat);
			LinearPanel panel = new LinearPanel(true);
			panel.add(account);
			panel.add(risk);
			panel.add(sepa, 1);
			return panel;
		}
	}
}
