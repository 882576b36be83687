package app.accounting;

/**
 * Frame that hosts the output VAT settings form.
 */
public class OutputVatDialog extends FormFrame {
	CompanySettings config;

	public OutputVatDialog(MainWindow2 bg, CompanySettings config) {
		super(bg);
		this.config=config;
		new OutputVatPanel(this);
	}
}
