package app.accounting;

/**
 * Dialog for capturing the parameters of the VAT register report. Provides
 * controls for year, register (issued or received invoices) and an IRPF toggle.
 */
class InvoiceReportDialog extends ReportWindow {
  private IntegerField yearField = new IntegerField(4);
  private OptionGroup registerField = new OptionGroup(false); // "REGISTRO"
  private ObjectCheckBox irpfField = new ObjectCheckBox("IRPF");
  // The report controller using this dialog.
  final IvaRequirementReport owner;

  InvoiceReportDialog(IvaRequirementReport report) {
    super(report);
    this.owner = report;
    // The group is refreshed before the options are added, so option 0 is issued invoices and
    // option 1 is received invoices.
    registerField.refresh();
    registerField.addItem("Facturas expedidas");
    registerField.addItem("Facturas recibidas");
    buildLayout();
    bindFields();
  }

  private void buildLayout() {
    GridFormPanel form = new GridFormPanel();
    form.addFieldRow("Año:", yearField);
    form.addVerticalSpace(4);
    form.addFieldRow("Registro:", registerField);
    form.addVerticalSpace(4);
    form.addFieldRow("", irpfField);
    getContentPane().add(form);
  }

  /**
   * Binds each control to a record column by name. The year field starts from
   * owner.settings.getStartDays().
   */
  private void bindFields() {
    DataRow record = getRecord();
    record.setColumn("ANYO", yearField);
    record.setColumn("REGISTRO", registerField);
    record.setColumn("IRPF", irpfField);
    storeValue(yearField, Integer.valueOf(owner.settings.getStartDays()));
  }
}
