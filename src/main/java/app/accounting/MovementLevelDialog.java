/*
 * Shows the current movement level and asks for a new one between 6 and 10. An unchanged value
 * closes the dialog. A different value is applied only after the user confirms an exclusive
 * connection, and then MovementLevelUpdater carries out the change.
 */
package app.accounting;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Diálogo para introducir un nuevo nivel de movimiento.
 */
@SuppressWarnings("serial")
class MovementLevelDialog
	extends ActionFrame
{
	final MovementLevelWindow owner;

	private IntegerField currentLevelField = new IntegerField(2);
	private IntegerField newLevelField = new IntegerField(2);

	MovementLevelDialog(final MovementLevelWindow owner,
		final CompanySettings exercise)
	{
		super(owner);

		this.owner = owner;
		setFrameIcon(IconRegistry.appIcon);

		// Datos de entrada:
		currentLevelField.setEnabled(false);
		currentLevelField.setObject(exercise.getMovementLevel());

		// Validadores:
		handleTransfer(newLevelField, () ->
		{
			Integer newLevel = (Integer)newLevelField.getObject();
			if (newLevel == null)
				throw new RequiredFieldException("nuevo nivel de movimiento");
			// The range is inclusive, so 5 and 11 fail. At level 6 the updater only accepts
			// contact and amortization codes up to 6 - 4 = 2 characters.
			if (newLevel < 6 || newLevel > 10)
				throw new SQLException(
				"El nivel de movimiento debe estar entre 6 y 10.");
		});

		// Construir formulario:
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));

		panel.addField("Nivel de movimiento actual:", currentLevelField);
		panel.addLabel("  Nuevo:");
		panel.addComponent(newLevelField);
		panel.newRow();

		panel.addVerticalSpace(2);

		panel.addLabelSpanned("Pulse", 2);
		panel.addIcon(IconRegistry.acceptIcon);
		panel.addLabel("para cambiar el nivel de movimiento.");

		getContentPane().add(panel);
	}

	@Override
	public void accept()
	{
		// Comprobar si ha cambiado el nivel:
		int currentLevel = currentLevelField.getValue();
		int newLevel = newLevelField.getValue();
		// Equal levels close the window without starting the updater.
		if (currentLevel == newLevel)
			closeWindow();
		else
		// Solicitar confirmación:
		if (ConfigDialog.confirmExclusiveConnection(this))
			// Lanzar proceso de cambio de nivel:
			new MovementLevelUpdater(owner, newLevel);
	}
}
