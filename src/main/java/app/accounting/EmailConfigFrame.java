package app.accounting;

/**
 * The settings panel attaches itself to this frame when built.
 */
public class EmailConfigFrame extends FormFrame {

	// ----
	// Constructor:

	public EmailConfigFrame(MainWindow2 parent) {
		super(parent);
		new EmailSettingsPanel(this);
	}
}
