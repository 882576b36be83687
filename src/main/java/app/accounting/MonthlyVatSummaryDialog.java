package app.accounting;
import java.sql.SQLException;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

/**
 * Dialog for configuring the monthly VAT summary report. Lets the user choose
 * the fiscal year, whether VAT is included, and provides separate selectors
 * for issued and received series.
 */

class MonthlyVatSummaryDialog extends ReportWindow {
  private IntegerField yearField = new IntegerField(4, false);
  private ObjectCheckBox includeIvaField = new ObjectCheckBox("IVA incluido");
  final MonthlyVatSummary owner;

  MonthlyVatSummaryDialog(MonthlyVatSummary report) {
    super(report);
    this.owner = report;
    setResizable(true);
    bindFields();
    buildLayout();
  }

  /**
   * Binds the record columns and sets the default year. This runs before buildLayout() builds
   * the layout.
   */
  private void bindFields() {
    DataRow record = getRecord();
    record.setColumn("ANYO", yearField);
    record.setColumn("IVAINCL", includeIvaField);
    storeValue(yearField, Integer.valueOf(owner.context.getStartDays()));
  }

  private void buildLayout() {
    GridFormPanel form = new GridFormPanel();
    form.setBorder(new LabeledBorder());
    form.addFieldRow("Año:", yearField);
    form.addLabeledComponent("  ", includeIvaField);
    LinearPanel seriesPanel = new LinearPanel(false);
    // Both series lists get equal weight and share the middle area evenly.
    seriesPanel.add(owner.issuedSeriesList, 1);
    seriesPanel.add(owner.receivedSeriesList, 1);
    getContentPane().add(form, BorderLayout.NORTH);
    getContentPane().add(seriesPanel, BorderLayout.CENTER);
    getContentPane().add(owner.createPanel(true), BorderLayout.SOUTH);
  }

  @Override
  public void resetRecord()
      throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // Both series filters are reset after the base resetRecord() has completed.
    super.resetRecord();
    owner.issuedSeriesList.reset();
    owner.receivedSeriesList.reset();
  }
}
