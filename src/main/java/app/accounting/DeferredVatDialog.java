/*
 * Builds the deferred VAT listing's options form: a type choice and the destination control taken
 * from the report.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

class DeferredVatDialog extends ReportWindow {
	private OptionGroup typeCombo = new OptionGroup(false);

	DeferredVatDialog(DeferredVatReport bg) {
		super(bg);
		typeCombo.refresh();
		typeCombo.addItem("Repercutido", "IVAREP");
		typeCombo.addItem("Soportado", "IVASOP");

		GridFormPanel fv2 = new GridFormPanel();
		fv2.setBorder(new EmptyBorder(4, 4, 4, 4));
		fv2.addFieldRow("Tipo:", typeCombo);
		fv2.addFieldRow("Destino:", bg.reconnect());
		getContentPane().add(fv2);

		// DeferredVatReport.createDefaultPage reads TIPO and rejects any value other than IVAREP
		// or IVASOP.
		getRecord().setValueByName("TIPO", typeCombo);
	}
}
