/*
 * Edits the accounts assigned to an epígrafe (BALEPICU rows), as the detail of owner.accountsPanel
 * joined on BALANCE, GRUPO and EPIGRAFE. Each row holds an account code, whose name is looked up
 * in CUENTAS, plus two boolean flags for the sign of debit and credit balances. prepareRecord
 * presets the flags from the owner's group. persist saves the row and then checks that the master
 * epígrafe is of type "C". Checked exceptions leave through sneakyThrow.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

class EpigrafeAccountPanel extends EditTab {
	private ValidatedTextField cuenta = new ValidatedTextField(4);
	private ValidatedTextField nombre = new ValidatedTextField(40);
	private OptionGroup signoDeudor = new OptionGroup("Signo deudor: ", false);
	private OptionGroup signoAcreedor;
	final BalanceAccountsFrame owner;

	EpigrafeAccountPanel(final BalanceAccountsFrame frame) {
		super(frame, "BALEPICU", null);
		owner = frame;
		// "+" is stored as true and "-" as false in SDEUPOS and SACRPOS.
		signoDeudor.addItem("+", true);
		signoDeudor.addItem("-", false);
		signoAcreedor = new OptionGroup("Signo acreedor: ", false);
		signoAcreedor.addItem("+", true);
		signoAcreedor.addItem("-", false);
		bindFields();
	}

	private void bindFields() {
		DataRow row = getRecord();
		// These key columns have no field here and form the part of the key shared with the
		// master.
		row.addColumn("BALANCE");
		row.addColumn("GRUPO");
		row.addColumn("EPIGRAFE");
		row.setValueByName("CUENTA", cuenta);
		row.setValueByName("SDEUPOS", signoDeudor);
		row.setValueByName("SACRPOS", signoAcreedor);
		setPrimaryKey("BALANCE,GRUPO,EPIGRAFE,CUENTA");
		setMaster(owner.accountsPanel, "BALANCE,GRUPO,EPIGRAFE");
		// The account's name is fetched from CUENTAS into the read-only nombre field.
		addKeyLookupPair(cuenta, nombre, "CUENTAS", "Cuenta");
		handleTransfer(cuenta, () -> {
			try {
				// Codes longer than 4 characters are rejected, so "43000" fails. The SQLException
				// is caught at once and rethrown through sneakyThrow, so it can leave the lambda
				// undeclared.
				if (cuenta.getText().length() > 4) {
					throw new SQLException("La cuenta debe tener 4 dígitos como máximo");
				}
			} catch (SQLException exception) {
				throw sneakyThrow(exception);
			}
		});
		DataGrid grid = createGrid(7);
		grid.addCheckColumn("CUENTA", " Cuenta ", 4, "BALANCE,GRUPO,EPIGRAFE,CUENTA");
		grid.addLockedColumn(findColumnName(nombre), "Nombre", 39);
		// A null flag shows an empty cell, true shows "+" and false shows "-".
		grid.addHookColumn("D", 3, row1 -> row1.isNullByName("SDEUPOS") ? null : (row1.getBooleanByName("SDEUPOS") ? " + " : " - "));
		grid.addHookColumn("A", 3, row1 -> row1.isNullByName("SACRPOS") ? null : (row1.getBooleanByName("SACRPOS") ? " + " : " - "));
	}

	final JComponent buildPanel() {
		GridFormPanel panel1 = new GridFormPanel();
		panel1.setBorder(new LabeledBorder());
		panel1.addFieldWithExtra("Cuenta:", cuenta, nombre);
		LinearPanel panel2 = new LinearPanel(false);
		panel2.add(signoDeudor, 1);
		panel2.add(signoAcreedor, 1);
		LinearPanel panel3 = new LinearPanel(true);
		panel3.add(getTable(), 1);
		panel3.add(panel1);
		panel3.add(panel2);
		return panel3;
	}

	/**
	 * Comprueba que el epígrafe sea del tipo "cuenta".
	 */
	@Override
	public void persist()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		try {
			// The row is saved first. The master's TIPO is then read with SELECT EXCLUSIVE using
			// the owner's shared fields, and any type other than "C" raises an SQLException after
			// the save call.
			super.persist();
			try (PreparedStatement statement = getConnection()
					.prepareStatement("SELECT EXCLUSIVE TIPO FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?")) {
				int j = 1;
				statement.setObject(j++, owner.balance.getObject());
				statement.setObject(j++, owner.grupo.getObject());
				statement.setObject(j++, owner.epigrafe.getObject());
				ResultSet res = statement.executeQuery();
				res.next();
				if (!res.getObject(1).toString().equals("C")) {
					throw new SQLException("El epígrafe padre debe ser del tipo cuenta");
				}
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Adapta los indicadores de signo positivo en función del grupo del balance.
	 */
	@Override
	public void prepareRecord()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.prepareRecord();
		// Group "1" presets debit "+" and credit "-", and group "2" does the reverse. Any other
		// group keeps the values left by super.prepareRecord.
		String grupoActual = owner.grupo.getText();
		if (grupoActual.equals("1")) {
			signoDeudor.setObject(true);
			signoAcreedor.setObject(false);
		} else {
			if (grupoActual.equals("2")) {
				signoDeudor.setObject(false);
				signoAcreedor.setObject(true);
			}
		}
	}

	// Relanza la excepción sin necesidad de declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
