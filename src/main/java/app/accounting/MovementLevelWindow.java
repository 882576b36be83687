package app.accounting;

/**
 * Lanza el diálogo para introducir un nuevo nivel de movimiento.
 */
public class MovementLevelWindow
		extends BaseAction
{
	/**
	 * Lanzar nuevo proceso de cambio de nivel.
	 * @param owner Ventana de desktop a utilizar.
	 * @param exercise Ejercicio actual.
	 */
	public MovementLevelWindow (ApplicationWindow owner,
		CompanySettings exercise)
	{
		// Creating the dialog is the only work done here; the frame opens it in its constructor.
		super(owner, "Cambio de nivel de movimiento");
		new MovementLevelDialog(this, exercise);
	}
}
