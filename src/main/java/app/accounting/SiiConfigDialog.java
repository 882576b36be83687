/*
 * Makes a resizable frame, stores the company settings on it, and builds an SiiMailPanel that
 * reads them.
 */
package app.accounting;

public class SiiConfigDialog extends FormFrame {
	CompanySettings config;

	public SiiConfigDialog(ApplicationWindow bg, CompanySettings config) {
		super(bg);
		this.setResizable(true);
		this.config=config;
		new SiiMailPanel(this);
	}
}
