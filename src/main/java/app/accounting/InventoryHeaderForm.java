package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.PreparedStatement;

/**
 * Cabecera del inventario de una cuenta: la cuenta, su nombre y el total, que suman las partidas.
 */
class InventoryHeaderForm extends FormTab {

	private ValidatedTextField accountField;
	private ValidatedTextField nameField = new ValidatedTextField(40);
	final DecimalField totalField = new DecimalField(12, 2);

	final InventoryWindow owner;

	InventoryHeaderForm(InventoryWindow window) {
		super(window, "INVENCAB", "Inventario");
		owner = window;
		accountField = new AccountField(window.settings);
		DataRow record = getRecord();
		record.setColumn("CUENTA", accountField);
		record.setColumn("TOTAL", totalField);
		setPrimaryKey("CUENTA");
		addSameTable("CUENTA");
		addKeyLookupPair(accountField, nameField, "CUENTAS", "Cuenta");
		// El total no se teclea: lo calculan las partidas al guardarse.
		setFieldValue(totalField, DecimalConstants.ZERO);
		setEnabledFor(nameField, false);
		setEnabledFor(totalField, false);
	}

	/** Las partidas de la cuenta se borran con ella. */
	@Override
	public void deleteRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
			java.io.UnsupportedEncodingException, java.net.SocketException {
		// The account's lines are deleted before the header row.
		try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM INVENLIN WHERE CUENTA=?")) {
			// The stored account is used, not what may be typed in the field.
			statement.setObject(1, getSavedData().getValueByName("CUENTA"));
			statement.executeUpdate();
		} catch (java.sql.SQLException e) {
			// Rethrows the SQLException unchecked, because the declared exceptions leave it out.
			throw sneakyThrow(e);
		}
		super.deleteRecord();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the original exception escape unchanged; the method never
		// returns normally.
		throw (T) thrown;
	}

	/** Dibuja la cuenta y el total arriba y las partidas debajo. */
	final void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithExtra("Cuenta:", accountField, nameField);
		panel.addFieldRow("Total:", totalField);
		Container content = getContentContainer();
		content.add(panel, BorderLayout.NORTH);
		// linesForm must already exist; the window builds both forms before calling this.
		content.add(owner.linesForm.buildPanel(), BorderLayout.CENTER);
	}
}
