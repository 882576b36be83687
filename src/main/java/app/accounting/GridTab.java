/*
 * ConfigDialog subclass that keeps the FormFrame it was built with and returns it from getWindow.
 */
package app.accounting;

public class GridTab extends ConfigDialog {

	final FormFrame frame;

	public GridTab( FormFrame frm, String entity, String desc) {
		super( frm, entity, desc);
		frame = frm;
		}

	@Override
	public final FormFrame getWindow() {
		return frame;
		}

	} // GridTab
