/*
 * Stores the company settings on this frame, then builds an InputVatPanel that reads them.
 */
package app.accounting;

public class InputVatDialog extends FormFrame {
	CompanySettings config;

	public InputVatDialog(ApplicationWindow bg, CompanySettings config) {
		super(bg);
		this.config=config;
		new InputVatPanel(this);
	}
}
