package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Dialog used to configure proration report parameters.
 */

class ProrataDialog extends ReportWindow {
  private DateField startDate = new DateField();
  private DateField endDate = new DateField();
  // The owning report generator.
  final ProrataReport owner;

  ProrataDialog(ProrataReport report) {
    super(report);
    this.owner = report;
    bindFields();
    buildLayout();
  }

  /**
   * Columns are bound first, then the date range is initialized through PresetVatRegisterReport.
   */
  private void bindFields() {
    DataRow record = getRecord();
    record.setColumn("FECHAINI", startDate);
    record.setColumn("FECHAFIN", endDate);
    PresetVatRegisterReport.initDateRange(this, startDate, endDate);
  }

  private void buildLayout() {
    GridFormPanel form = new GridFormPanel();
    form.setBorder(new EmptyBorder(8, 8, 8, 8));
    form.addFieldWithText("Fecha inicio:", startDate, " Fin:");
    form.addComponent(endDate);
    form.addVerticalSpace(4);
    // Destination selector is taken from the owning report.
    form.addFieldRow("Destino:", owner.ensureDestinations(true));
    getContentPane().add(form);
  }
}
