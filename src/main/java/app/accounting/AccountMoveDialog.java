package app.accounting;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Diálogo del cambio de cuenta de movimiento: pasa el saldo y los apuntes de la cuenta origen a la
 * cuenta destino (procedimiento CUENTASMOV_CAMBIAR).
 */
class AccountMoveDialog extends ActionFrame {

	final AccountChangeWindow owner;

	final AccountField sourceField;
	final AccountField targetField;
	private final ValidatedTextField sourceName = new ValidatedTextField(40);
	private final ValidatedTextField targetName = new ValidatedTextField(40);

	AccountMoveDialog(AccountChangeWindow owner, int movementLevel) {
		super(owner);
		this.owner = owner;
		// Both fields use the movement level, so a dotted code expands to a full movement account.
		sourceField = new AccountField(movementLevel);
		targetField = new AccountField(movementLevel);

		DataRow record = getRecord();
		record.setColumn("ORIGEN", sourceField);
		record.setColumn("DESTINO", targetField);
		// With a caption given, each code must exist at movement level, and its name field is
		// filled from CUENTAS.
		AccountRegistry.registerBasicAccount(this, sourceField, sourceName, "Cuenta origen");
		AccountRegistry.registerBasicAccount(this, targetField, targetName, "Cuenta destino");
		// This runs when the target field is left. A null target passes, and a target equal to the
		// source is rejected.
		handleTransfer(targetField, () -> {
			Object target = targetField.getObject();
			if (target != null && target.equals(sourceField.getObject()))
				throw new SQLException("Las cuentas origen y destino deben ser distintas.");
		});

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.addFieldWithExtra("Cuenta origen:", sourceField, sourceName);
		panel.addFieldWithExtra("Cuenta destino:", targetField, targetName);
		panel.addVerticalSpace(2);
		panel.addLabelSpanned("Pulse", 2);
		panel.addIcon(IconRegistry.acceptIcon);
		panel.addLabel("para cambiar la cuenta de movimiento.");
		getContentPane().add(panel);
	}

	/**
	 * If exclusive use is refused, nothing runs. The task is not kept here once it has been
	 * created.
	 */
	@Override
	public void execute() {
		// El cambio toca apuntes y tablas enlazadas: se pide el uso exclusivo de la base de datos.
		if (ConfigDialog.confirmExclusiveConnection(this))
			new AccountMoveTask(this, sourceField.getStringValue(), targetField.getStringValue());
	}
}
