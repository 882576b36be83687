package app.accounting;

/**
 * Formulario de datos con acceso directo a la clase que gobierna
 * la ventana.
 */

public class FormTab extends DataForm {

	final FormFrame frame;

	public FormTab( FormFrame frm, String entity, String desc) {
		super( frm, entity, desc);
		frame = frm;
		}

	@Override
	public final FormFrame getWindow() {
		return frame;
		}

	} // FormTab
