package app.accounting;

/**
 * Ventana de un formulario contenido en otro formulario.
 */

public class WrapperTab extends DocumentForm {

	final FormFrame frame;

	public WrapperTab( FormFrame frm, DataForm edit) {
		super( frm, edit);
		frame = frm;
		}

	@Override
	public final FormFrame getWindow() {
		return frame;
		}

	} // WrapperTab
