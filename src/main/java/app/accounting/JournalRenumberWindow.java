package app.accounting;

import java.sql.SQLException;

/**
 * Ventana principal del renumerador de asientos.
 * 
 * @see ApplicationWindow
 */
public class JournalRenumberWindow extends BaseAction {

	/**
	 * Indica si el renumerador está ejecutándose para evitar
	 * la ejecución por duplicado.
	 */
	boolean running = false;

	/**
	 * Construir panel principal del renumerador de asientos.
	 * 
	 * @param top
	 */
	public JournalRenumberWindow(ApplicationWindow top) {
		super(top, "Renumerador de asientos");
		new JournalRenumberDialog(this);
	}

	/**
	 * Ejecutar instrucciones al abrir el renumerador de asientos.
	 * 
	 * <ul>
	 * <li> Evitar la apertura del panel si ya se está ejecutando.</li>
	 * </ul>
	 * 
	 * @see BaseAction#execute()
	 */
	@Override
	public void execute() {
		// The flag is set and cleared by the task itself, so a second open during a run only shows
		// a message.
		if (running) {
			Dialogs.showMessage(getContext(),
					getTitle(), "El renumerador de asientos ya está ejecutándose.",
					"Aceptar", Dialogs.INFORMATION);
		} else {
			super.execute();
		}
	}
	
}
