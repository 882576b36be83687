/*
 * A frame whose content is a single EmailSettingsPanel built with this frame as its owner.
 */
package app.accounting;

public class EmailConfigFrame extends FormFrame {

	// ----
	// Constructor:

	public EmailConfigFrame(ApplicationWindow parent) {
		super(parent);
		new EmailSettingsPanel(this);
	}
}
