/*
 * Resizable frame hosting the logo form, with a static factory for the LOGOTIPOS lookup dialog.
 */
package app.accounting;

public class LogoFrame extends FormFrame {

	public LogoFrame(ApplicationWindow parent) {
		super(parent);
		setResizable(true);
		new LogoForm(this);
	}

	public static QueryDialog buildTable(ApplicationWindow parent) {
		return new QueryDialog(parent, "Logotipos", "LOGOTIPOS", 2, 40);
	}
}
