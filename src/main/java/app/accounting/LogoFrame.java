package app.accounting;

/**
 * Resizable window for the logo table.
 */
public class LogoFrame extends FormFrame {

	public LogoFrame(MainWindow2 parent) {
		super(parent);
		setResizable(true);
		new LogoForm(this);
	}

	public static QueryDialog buildTable(MainWindow2 parent) {
		return new QueryDialog(parent, "Logotipos", "LOGOTIPOS", 2, 40);
	}
}
