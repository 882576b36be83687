/*
 * Stores the company settings on this frame, then builds an OutputVatPanel that reads them.
 */
package app.accounting;

public class OutputVatDialog extends FormFrame {
	CompanySettings config;

	public OutputVatDialog(ApplicationWindow bg, CompanySettings config) {
		super(bg);
		this.config=config;
		new OutputVatPanel(this);
	}
}
