package app.accounting;

/**
 * Formulario con acceso directo a la clase que gobierna la ventana.
 */

public class SideTab extends ConfigWindow {

	final FormFrame frame;

	public SideTab( FormFrame frm, String entity, String desc) {
		super( frm, entity, desc);
		frame = frm;
		}

	@Override
	public final FormFrame getWindow() {
		return frame;
		}

	} // SideTab
