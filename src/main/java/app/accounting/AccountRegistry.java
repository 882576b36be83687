package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.swing.JTextField;

import lib.util.ConstantValue;
import lib.util.SimpleValueHolder;
import lib.util.ValueHolder;
import lib.util.XArray;

import lombok.SneakyThrows;

/**
 * Enlaces de los campos de cuenta con la tabla de cuentas y operaciones sobre cuentas que usan las
 * ventanas.
 */
final class AccountRegistry {

	private AccountRegistry() {}

	/**
	 * Expande el punto de un código de cuenta con ceros hasta la longitud del nivel: con nivel 7,
	 * "57.1" pasa a "5700001". Un código sin punto se devuelve tal cual.
	 */
	static String adjustAccountLength(int level, String account) {
		// Only the first dot marks where the zeros go, and later dots are dropped. With level 7,
		// "4.3.1" gives "4000031".
		int dot = account.indexOf('.');
		if (dot < 0)
			return account;
		String head = account.substring(0, dot);
		String tail = account.substring(dot + 1).replace(".", "");
		int zeros = level - head.length() - tail.length();
		// When the two parts already reach the level, only the dot is removed, and the code may
		// exceed the level. With level 4, "123.45" gives "12345".
		return zeros <= 0 ? head + tail : head + "0".repeat(zeros) + tail;
	}

	/**
	 * Cuenta de movimiento con su nombre: el código debe existir al nivel de movimiento (si se da
	 * un título para el mensaje), el nombre se rellena al cambiar el código y la búsqueda es la de
	 * cuentas de movimiento.
	 */
	static void registerBasicAccount(RecordHandler form, ValueHolder account, ValueHolder name, String caption) {
		DataRow row = accountRow(account);
		if (name != null)
			row.setValueByName("NOMBRE", name);
		// The caption is the title for the message when the code is missing.
		// registerImputedAccount passes null for its second lookup.
		form.showOptionMessage("NIVEL,CODIGO", row, "CUENTAS", caption);
		form.showWarning("CODIGO", row, "CUENTASMOV");
	}

	/**
	 * Como {@link #registerBasicAccount}, y además la imputación toma la de la cuenta cuando está
	 * vacía.
	 */
	static void registerImputedAccount(RecordHandler form, ValueHolder account, ValueHolder name,
			final ValueHolder imputation, String caption) {
		registerBasicAccount(form, account, name, caption);
		// The account's own imputation is read into a separate holder. It is copied to the form
		// only while the form's imputation is empty.
		final SimpleValueHolder accountImputation = new SimpleValueHolder();
		DataRow row = accountRow(account);
		row.setValueByName("IMPUTACION", accountImputation);
		form.showOptionMessage("NIVEL,CODIGO", row, "CUENTAS", null);
		form.handleTransfer(account, () -> {
			if (imputation.getObject() == null)
				imputation.setValue(accountImputation.getObject());
		});
	}

	/** Da de baja una cuenta (procedimiento CUENTAS_REGISTRAR). */
	@SneakyThrows
	static void deleteAccounts(Connection connection, String account) {
		// The SQLException escapes undeclared through @SneakyThrows.
		try (PreparedStatement ps = connection.prepareStatement("CALL CUENTAS_REGISTRAR ('DELETE',?)")) {
			// The procedure takes a list of accounts, so the single code is wrapped in a
			// one-element array.
			XArray values = new XArray(1);
			values.add(account);
			ps.setObject(1, values);
			ps.executeUpdate();
		}
	}

	/** Da de alta la cuenta con el nombre dado si no existe (procedimiento CUENTASMOV_IMPORTAR). */
	@SneakyThrows
	static void callImportAccounts(Connection connection, String account, String name) {
		try (PreparedStatement ps = connection.prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?)")) {
			ps.setObject(1, account);
			ps.setObject(2, name);
			ps.executeUpdate();
		}
	}

	/** La fila de búsqueda de una cuenta: el nivel es la longitud del campo de código. */
	private static DataRow accountRow(ValueHolder account) {
		DataRow row = new DataRow();
		// A holder that is not an AccountField must be a JTextField, and its column count is used
		// as the level. Any other holder fails the cast.
		int level = account instanceof AccountField f ? f.level : ((JTextField) account).getColumns();
		row.setValueByName("NIVEL", new ConstantValue(level));
		row.setValueByName("CODIGO", account);
		return row;
	}
}
