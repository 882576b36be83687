/*
 * Collects the copy count and format code for VAT invoice printing after setting the report
 * destination to the printer. The format field is bound both to the dialog record and to a second
 * row keyed on CODIGO. That row also carries the printer name field and the report's value holder,
 * and addKeyDependency ties it to FORIVAREP. Both fields default to 1.
 */
package app.accounting;

class VatPrintSetup extends DataEntryDialog {
	final VatInvoicePrint owner;
	IntegerField copies = new IntegerField(2);
	IntegerField format = new IntegerField(2);
	private ValidatedTextField printerName = new ValidatedTextField(40);

	VatPrintSetup(VatInvoicePrint report, ApplicationWindow mainWindow) {
		super(mainWindow, "Impresión de IVA repercutido");
		this.owner = report;
		report.setDestination("Impresora");
		bindFields();
		buildLayout();
	}

	private void bindFields() {
		DataRow r = getRecord();
		r.setColumn("NUMCOPIAS", copies);
		r.setColumn("FORMATO", format);
		DataRow top = new DataRow();
		top.setColumn("CODIGO", format);
		top.setColumn("NOMBRE", printerName);
		top.setColumn("IMPRESORA", owner.createValueHolder());
		addKeyDependency("CODIGO", top, "FORIVAREP", "Formato");
		setDefaultValue(format, Integer.valueOf(1));
		setDefaultValue(copies, Integer.valueOf(1));
	}

	private void buildLayout() {
		GridFormPanel p = new GridFormPanel();
		p.setBorder(new LabeledBorder());
		p.addFieldRow("Nº copias:", copies);
		p.addFieldWithExtra("Formato:", format, printerName);
		p.addFieldRow("Destino:", owner.reconnect());
		getContentPane().add(p);

	}

}
