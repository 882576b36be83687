/*
 * Collects the costs of an unpaid or claimed remittance bill: commission, postage, interest
 * reversal, posting date, and whether the client bears the costs. Each amount field is required
 * and checked on transfer. Commission and postage must not be negative, and the interest reversal
 * must not be positive. applyState sets the title, resets the record, sets which fields apply and
 * shows the dialog centred.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

class RemittanceExpensesDialog extends DataEntryDialog {

	private DecimalField interestField = new DecimalField(9,2);
	private DecimalField commissionField = new DecimalField(9,2);
	private DecimalField postageField = new DecimalField(9,2);
	private ObjectCheckBox expensesCheckbox = new ObjectCheckBox("Gastos a Cargo del Cliente");
	private DateField dateField = new DateField();
	
	final RemittanceWindow parent;

	RemittanceExpensesDialog(
			RemittanceWindow parent) {
		super(parent.getMainWindow(), "Remesas");
		this.parent = parent;
		DataRow record = getRecord();
		record.setValueByName("COMISIONES", commissionField);
		record.setValueByName("CORREO", postageField);
		record.setValueByName("INTERESES", interestField);
		record.setValueByName("GASTOSCLI", expensesCheckbox);
		record.setValueByName("FECHA", dateField);
		requireField(commissionField,"Gastos Comisiones");
		requireField(postageField,"Gastos Correo");
		requireField(interestField,"Retrocesi\u00f3n Intereses");
		requireField(dateField,"Fecha Asiento");
		// The check throws SQLException, which the runnable cannot declare, so it is rethrown
		// unchecked. Example: entering -5.00 as commission is rejected with this message.
		handleTransfer(commissionField, () -> {
			try {
				if (commissionField.getDecimal().signum() < 0) {
					throw new SQLException("Los gastos de comisiones deben ser mayores o iguales que 0.");
				}
			}
			catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		});
		handleTransfer(postageField, () -> {
			try {
				if (postageField.getDecimal().signum() < 0) {
					throw new SQLException("Los gastos de correo deben ser mayores o iguales que 0.");
				}
			}
			catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		});
		// The sign rule is reversed here: 0 and -3.50 pass, while 3.50 is rejected.
		handleTransfer(interestField, () -> {
			try {
				if (interestField.getDecimal().signum() > 0) {
					throw new SQLException("La retrocesi\u00f3n de intereses debe ser menor o igual que 0.");
				}
			}
			catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		});

		// The amounts start at zero, which passes all three sign checks, and the client-charge box
		// starts ticked.
		BigDecimal zero = DecimalConstants.ZERO;
		setFieldValue(interestField, zero);
		setFieldValue(commissionField, zero);
		setFieldValue(postageField, zero);
		setFieldValue(expensesCheckbox, true);
		registerField((lib.util.ValueHolder) dateField);

		GridFormPanel formPanel = new GridFormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addFieldRow("Gastos Comisiones:",commissionField);
		formPanel.addFieldRow("Gastos Correo:",postageField);
		formPanel.addFieldRow("Retrocesi\u00f3n Intereses:",interestField);
		formPanel.addFieldRow("Fecha Asiento:",dateField);
		formPanel.addFieldRow("",expensesCheckbox);
		getContentPane().add(formPanel);
	}
	
	void applyState(boolean expirable, Object sourceCode)
			throws SQLException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException {
		/* Set specific settings */
		String title = (expirable) ? "Impagado" : "Reclamado";
		setTitle("Remesas - Efecto " + title);

		resetRecord();
		interestField.setEnabled(!expirable);
		// dateField receives sourceCode after resetRecord, so the passed value is what the dialog
		// shows.
		dateField.setObject(sourceCode);
		super.showCentered();
		SwingStyle.requestFocusSafely(commissionField);
	}

	/* Rethrows any exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
