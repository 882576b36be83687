package app.accounting;

/**
 * Ventana de edición de un registro de datos y otros registros
 * relacionados.
 */

public class EditTab extends TableBasedForm {

	final FormFrame frame;

	public EditTab( FormFrame frm, String entity, String desc) {
		super( frm, entity, desc);
		frame = frm;
		}

	@Override
	public final FormFrame getWindow() {
		return frame;
		}

	} // EditTab
