package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;

/**
 * Cabecera de la consulta de apuntes por cuenta: la cuenta, su nombre y sus sumas del ejercicio.
 * Sólo se consulta; los apuntes se muestran en la rejilla de {@link LedgerEntryWindow}.
 */
class AccountLedgerQuery extends FormTab {

	private ValidatedTextField nameField = new ValidatedTextField(40);
	private DecimalField debitField = new DecimalField(12, 2);
	private DecimalField creditField = new DecimalField(12, 2);
	private DecimalField balanceField = new DecimalField(12, 2);
	/** Sumas de los apuntes repasados (sólo en el repaso de apuntes). */
	private DecimalField reviewedDebitField = new DecimalField(12, 2);
	private DecimalField reviewedCreditField = new DecimalField(12, 2);

	final EntryWindow owner;

	AccountLedgerQuery(EntryWindow window) {
		// The review frame and the plain query share this tab. Only the title and the reviewed
		// sums differ.
		super(window, "CUENTAS", window instanceof EntryReviewFrame ? "Repaso de apuntes" : "Consulta de apuntes");
		owner = window;
		DataRow record = getRecord();
		record.setColumn("CODIGO", window.header);
		record.setColumn("NOMBRE", nameField);
		// RDEBE and RHABER are bound only in the review frame. Elsewhere their fields are neither
		// bound nor laid out.
		if (window instanceof EntryReviewFrame) {
			record.setColumn("RDEBE", reviewedDebitField);
			record.setColumn("RHABER", reviewedCreditField);
		}
		setPrimaryKey("CODIGO");
		addSameTable("CODIGO");
		// The whole header is read-only. Entries are only browsed in the grid.
		setEditable(false);
		// Sums of the whole year (SUMAS_CUENTA, the same view the journal uses for the balance).
		DataRow sums = new DataRow();
		// The sums row uses the same header field for CODIGO, so it always follows the account
		// shown above.
		sums.setValueByName("CODIGO", window.header);
		sums.setValueByName("DEBE", debitField);
		sums.setValueByName("HABER", creditField);
		sums.setValueByName("SALDO", balanceField);
		addChildRelation("CODIGO", sums, "SUMAS_CUENTA");
		// The disabled fields only display values. The two reviewed fields are disabled even when
		// they are not bound.
		setEnabledFor(nameField, false);
		setEnabledFor(debitField, false);
		setEnabledFor(creditField, false);
		setEnabledFor(balanceField, false);
		setEnabledFor(reviewedDebitField, false);
		setEnabledFor(reviewedCreditField, false);
	}

	/** Dibuja la cuenta arriba y la rejilla de apuntes debajo. */
	final void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithExtra("Cuenta:", owner.header, nameField);
		panel.addLabelCell("Debe:");
		panel.addLabelCell("Haber:");
		panel.addLabelCell("Saldo:");
		panel.newRow();
		panel.addEmptySpanned(3);
		panel.addCell(debitField);
		panel.addCell(creditField);
		panel.addCell(balanceField);
		if (owner instanceof EntryReviewFrame) {
			panel.newRow();
			panel.addEmptySpanned(2);
			panel.addLabelCell("Repasado:");
			panel.addCell(reviewedDebitField);
			panel.addCell(reviewedCreditField);
		}
		Container content = getContentContainer();
		content.add(panel, BorderLayout.NORTH);
		// owner.listener must already be set when the layout is built, since its grid fills the
		// centre.
		content.add(owner.listener.getGrid(), BorderLayout.CENTER);
	}
}
