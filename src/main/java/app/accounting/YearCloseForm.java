/*
 * Shows the year-closing dialog and, after confirmation, starts the close through ProcedureFetch.
 * When CompanySettings is enabled it also asks for the profit-and-loss account. accept first
 * checks whether the following year's database already exists, which decides between a first close
 * and a rebuild of the closing entries. That check opens a second connection to the same server.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import client.jdbc.ConnectionFactory;

class YearCloseForm extends ActionFrame {

	final ClosingWindow owner;

	ValidatedTextField accountField;
	private ValidatedTextField accountNameField;


	YearCloseForm(ClosingWindow parent) {
		super(parent);
		owner = parent;

		accountField = new AccountField(owner.exercise);
		accountNameField = new ValidatedTextField(40);
		getRecord().setColumn("CUENTA", accountField);
		GridFormPanel fh = new GridFormPanel();
		fh.setBorder(new EmptyBorder(5,5,5,5));
		if (CompanySettings.isEnabled()) {
			StringBuilder sb = new StringBuilder();
			// The default account is "129" padded with zeros to the movement level. Level 8 gives
			// "12900000"; at level 3 or below it stays "129".
			sb.append("129");
			while (sb.length() < owner.exercise.getMovementLevel())
				sb.append('0');
			AccountRegistry.registerBasicAccount(this, accountField,
					accountNameField, "Cuenta de p\u00e9rdidas y ganancias");
			setDefaultValue(accountField, sb.toString());
			requireField(accountField, "Cuenta de p\u00e9rdidas y ganancias");
			fh.addLabelRow("Cuenta de p\u00e9rdidas y ganancias:");
			fh.addCell(accountField);
			fh.addComponent(accountNameField); fh.newRow();
			fh.addVerticalSpace(2);
		}
		fh.addLabelSpanned("Pulse", 2);
		fh.addIcon(IconRegistry.acceptIcon);
		fh.addLabel("para realizar el cierre del ejercicio.");
		getContentPane().add(fh);
	}

	@Override
	public void accept()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		boolean nextYearExists = nextYearExists();
		String msg;
		if (nextYearExists) {
			if (CompanySettings.isEnabled()) {
				msg = "El ejercicio actual ya est\u00e1 cerrado.\n\n"
						+ "\u00bfDesea reconstruir los asientos de regularizaci\u00f3n y cierre del ejercicio actual, y el de apertura del ejercicio siguiente?";
			} else {
				// Rebuilding an already closed year is only offered when CompanySettings is
				// enabled; otherwise the close is refused.
				throw new SQLException("El ejercicio ya est\u00e1 cerrado.");
			}
		} else {
			msg = "Se va a proceder al cierre del ejercicio actual y a la apertura del siguiente.\n\n"
					+ "Es muy importante tener guardada una copia de seguridad del ejercicio actual para que el proceso de cierre sea reversible.\n\n"
					+ "\u00bfDesea continuar con el cierre?";
		}
		if (Dialogs.confirm(getOwner(), "Atenci\u00f3n", msg, "S\u00ed", "No", Dialogs.DEFAULT_OPTION)) {
			// The flag tells the process whether it is rebuilding an existing close or opening a
			// new year. The dialog is dismissed only after the user confirms.
			new ProcedureFetch(this, nextYearExists);
			dismiss();
		}
	}

	private boolean nextYearExists()
			throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// A one-element array lets the lambda hand its result back, since it cannot assign a local
		// variable.
		final boolean[] R = new boolean[1];
		executeQuery(() -> {
			try {
				ApplicationWindow parentWindow = getOwner();
				Connection con = parentWindow.getConnection();
				Credentials credentials = parentWindow.getCredentials();
				// La URL termina en _<ejercicio>_<empresa>; se busca el ejercicio siguiente de la empresa.
				String url = con.getMetaData().getURL();
				// Example: for a URL ending "x_41_3" the company is 3, the next year is 42, and
				// the server URL left is "x".
				Integer companyCode = Integer.valueOf(url.substring(url.lastIndexOf('_') + 1));
				url = url.substring(0, url.lastIndexOf('_'));
				Integer nextYearCode = 1 + Integer.parseInt(url.substring(url.lastIndexOf('_') + 1));
				url = url.substring(0, url.lastIndexOf('_'));
				try (Connection con1 = ConnectionFactory.connect(url, credentials.getUser(), credentials.getPassword())) {
					try (PreparedStatement pst = con1.prepareStatement("SELECT EXCLUSIVE EMPRESA"
							+ " FROM BDDATOS WHERE EMPRESA=? AND ANYO=?")) {
						pst.setObject(1, companyCode);
						pst.setObject(2, nextYearCode);
						// Any matching row counts as existing; the column value is not read.
						R[0] = pst.executeQuery().next();
					}
				}
			} catch (Throwable thr) {
				throw rethrow(thr);
			}
		});
		return R[0];
	}

	// Relanza cualquier excepci\u00f3n sin alterarla ni declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
