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
		// Called by the DocumentForm constructor before frame is set: the parent form's window is the same.
		return frame != null ? frame : getParentForm().getWindow();
		}

	} // WrapperTab
