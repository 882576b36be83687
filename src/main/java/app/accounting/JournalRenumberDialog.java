package app.accounting;

import javax.swing.border.EmptyBorder;

class JournalRenumberDialog extends ActionFrame {

	/**
	 * Ventana del renumerador de asientos.
	 */
	final JournalRenumberWindow owner;

	/**
	 * Construir panel de renumerador de asientos.
	 * 
	 * @param parent ventana del renumerador de asientos
	 */
	JournalRenumberDialog(JournalRenumberWindow parent) {
		super(parent);
		owner = parent;
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new EmptyBorder(5,5,5,5));
		form.addLabelCell("Pulse");
		form.addIcon(IconRegistry.acceptIcon);
		form.addLabel("para comenzar la renumeración . . .");
		getContentPane().add(form);
	}
	
	/**
	 * Comenzar la renumeración de asientos.
	 * 
	 * <ul>
	 * <li> Cerrar la ventana de renumeración de asientos.</li>
	 * <li> Abrir la tarea de renumeración de asientos.</li>
	 * </ul>
	 * 
	 * @see ActionFrame#accept()
	 */
	@Override
	public void accept() {
		// The dialog is closed before the task starts, so the prompt cannot be accepted twice.
		closeWindow();
		new JournalRenumberTask(owner);
	}

}
