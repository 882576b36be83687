package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Clients window: the client form with its bank accounts (CLICUBAN) and Facturae centres
 * (CLIFACEROL). The report action prints the client's record card.
 */
public class CustomerPage extends ContactTabsForm {
	/**
	 * Must be assigned before the pages are created, because BankAccountsTab reads
	 * parent.accountList in its constructor.
	 */
	CustomerForm accountList;
	BankAccountsTab bankAccountPage;
	FacturaeCentersPanel bankPage;

	public CustomerPage(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, settings);
		setPrintAction(true);
		accountList = new CustomerForm(this, true);
		// Both pages hang from the client form, and its tabs show them, so they exist before setupFields.
		bankAccountPage = new BankAccountsTab(this);
		bankPage = new FacturaeCentersPanel(this);
		accountList.setupFields();
	}

	void showPage(DataForm page) {
		setCurrentTable(page);
	}

	@Override
	public void printCard() {
		// Prints from the client form's record, whichever page is current.
		getMainWindow().runReport("FichasClientes", accountList.getRecord());
	}

	/** Bank accounts of the client; the client's CUEBAN names the default one. */
	static class BankAccountsTab extends EditTab {
		private final ValidatedTextField account = new IntegerField(3);
		private final ValidatedTextField bankName = new ValidatedTextField(40);
		private final ValidatedTextField iban = new ValidatedTextField(34, true);
		private final ValidatedTextField bic = new ValidatedTextField(11, true);
		private final ValidatedTextField entity = new NumericField(4, true);
		private final ValidatedTextField branch = new NumericField(4, true);
		private final ValidatedTextField checkDigit = new NumericField(2);
		private final ValidatedTextField number = new NumericField(10, true);
		private final ValidatedTextField mandateId = new ValidatedTextField(11);
		private final ValidatedTextField signatureDate = new DateField();
		final CustomerPage parent;

		BankAccountsTab(CustomerPage parent) {
			super(parent, "CLICUBAN", "Cuentas bancarias");
			this.parent = parent;
			DataRow r = getRecord();
			// CLIENTE has no field of its own; setParentTable below fills it.
			r.addColumn("CLIENTE");
			r.setColumn("CODIGO", account);
			r.setColumn("NOMBRE", bankName);
			r.setColumn("IBAN", iban);
			r.setColumn("BIC", bic);
			r.setColumn("ENTIDAD", entity);
			r.setColumn("SUCURSAL", branch);
			r.setColumn("DCONTROL", checkDigit);
			r.setColumn("CUENTA", number);
			r.setColumn("IDMANDATO", mandateId);
			r.setColumn("FECHAFIRMA", signatureDate);
			// Account codes are unique per client, not across clients.
			setPrimaryKey("CLIENTE,CODIGO");
			// CLIENTE is filled from the client form's CODIGO.
			setParentTable(parent.accountList, "CODIGO");
			requireField(account, "Código");
			requireField(iban, "IBAN");
			DataGrid grid = getOrCreateGrid();
			// The only column with an order, so typing a code and pressing Enter searches within
			// the client.
			grid.addTextColumn("CODIGO", "Cód.", 3, "CLIENTE,CODIGO");
			// Locked columns have no order and are never editable in the grid.
			grid.addLockedColumn("NOMBRE", "Banco", 25);
			grid.addLockedColumn("IBAN", "IBAN", 30);
		}

		JComponent buildPanel() {
			GridFormPanel form = new GridFormPanel();
			form.setBorder(new LabeledBorder());
			form.addFieldRow("Código:", account);
			form.addLabeledComponent(" Banco:", bankName);
			form.addFieldRow("IBAN:", iban);
			form.addLabeledComponent(" BIC:", bic);
			form.addFieldRow("CCC - Entidad:", entity);
			form.addLabel("Sucursal:");
			form.addComponent(branch);
			form.addLabel("DC:");
			form.addComponent(checkDigit);
			form.addLabel("Cuenta:");
			form.addComponent(number);
			form.addFieldRow("ID mandato:", mandateId);
			form.addLabeledComponent(" Fecha firma:", signatureDate);
			// The signature date is the last field of the form, so the page's key listeners are
			// attached there.
			parent.addKeyListeners(signatureDate);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(getOrCreateGrid(), BorderLayout.CENTER);
			// Grid above, form below: the form shows the account chosen in the grid.
			panel.add(form, BorderLayout.SOUTH);
			return panel;
		}
	}
}
