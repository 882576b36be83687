/*
 * Builds the selection window for the offset-collections report. Its first tab holds client,
 * due-date range, payment method and types, management type and code, amount range and output
 * options, and its second tab holds the report's client-type filter panel. The constructor creates
 * every field first, then sets up the management options and listener, lays out the form and binds
 * the fields to record columns, so the later steps work on fields that already exist. The bound
 * record is the DataRow that the printer and the spreadsheet writer read by column name, and
 * resetting it also clears the shared filter panel.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OffsetCollectionsDialog extends ReportWindow {

  private ValidatedTextField  clientField;
  private ValidatedTextField  clientNameField;
  private ValidatedTextField  dueStartField;
  private ValidatedTextField  dueEndField;
  private ValidatedTextField  payMethodField;
  private ValidatedTextField  payMethodNameField;
  private ValidatedTextField  managementCodeField;
  private ValidatedTextField  managementNameField;
  private ValidatedTextField  amountFromField;
  private ValidatedTextField  amountToField;
  private OptionGroup         managementTypeField;
  private ObjectCheckBox      giroCheck;
  private ObjectCheckBox      receiptCheck;
  private ObjectCheckBox      reissueCheck;
  private ObjectCheckBox      promissoryCheck;
  private ObjectCheckBox      cashCheck;
  private ObjectCheckBox      detailCheck;
  private ObjectCheckBox      includeSelectionCheck;
  /**
   * Owning report. Its settings size the code fields, its destination chooser is placed on the
   * form, and its client-type filter is shown as the second tab and passed to the query.
   */
  final OffsetCollectionsReport report;

  OffsetCollectionsDialog(OffsetCollectionsReport report) {
    super(report);
    this.report = report;
    // Client code width follows the company level setting, the same width used for management
    // codes and for the printer's client column.
    this.clientField =   new IntegerField(report.settings.getYearStartLevel());
    this.clientNameField = new ValidatedTextField(40);
    this.dueStartField =   new DateField();
    this.dueEndField =     new DateField();
    // Payment method codes take up to two digits, which matches the two-digit formatter the
    // printer uses for detail rows.
    this.payMethodField =  new IntegerField(2);
    this.payMethodNameField = new ValidatedTextField(30);
    this.managementCodeField = new IntegerField(report.settings.getYearStartLevel());
    this.managementNameField = new ValidatedTextField(40);
    this.amountFromField =   new DecimalField(9, 2);
    this.amountToField =     new DecimalField(9, 2);
    this.managementTypeField = new OptionGroup(false);
    this.giroCheck =      new ObjectCheckBox("Giro");
    this.receiptCheck =   new ObjectCheckBox("Recibo");
    this.reissueCheck =   new ObjectCheckBox("Reposición");
    this.promissoryCheck = new ObjectCheckBox("Pagaré");
    this.cashCheck =      new ObjectCheckBox("Contado");
    this.detailCheck =    new ObjectCheckBox("Detallar cobros");
    this.includeSelectionCheck = new ObjectCheckBox("Incluir selección en listado");
    setResizable(true);
    setupOptions();
    buildLayout();
    bindFields();
  }

  private void setupOptions() {
    // These stored codes must match the cases in the printer's selection summary, which throws
    // AssertionError on any other management-type value.
    managementTypeField.addItem("Caja", "#");
    managementTypeField.addItem("Banco", "B");
    managementTypeField.addItem("Cobrador", "R");
    managementTypeField.addItem("Reembolso", "A");
    managementTypeField.addChangeListener(
      new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // The code field is enabled only when an option other than the first ("Caja") is
          // selected. Otherwise code and name are cleared, so no leftover code reaches GESCODIGO
          // for a type that no longer uses one.
          if (managementTypeField.getSelectedIndex() != 0 &&
              managementTypeField.getObject() != null) {
            managementCodeField.setEnabled(true);
          }
          else {
            managementCodeField.setObject(null);
            managementNameField.setObject(null);
            managementCodeField.setEnabled(false);
          }
        }
      }
    );
    // Starts disabled because no change event has fired yet for the initial selection.
    managementCodeField.setEnabled(false);
  }

  private void buildLayout() {
    GridFormPanel fv = new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldWithExtra("Cliente:", clientField, clientNameField);
    fv.addFieldWithText("Vencimiento inicio:", dueStartField, " Fin:");
    fv.addComponent(dueEndField);
    fv.addVerticalSpace(4);
    fv.addFieldWithExtra("Forma de pago:", payMethodField, payMethodNameField);
    fv.addFieldRow("Tipos:", giroCheck);
    fv.addComponent(receiptCheck);
    fv.addComponent(reissueCheck);
    fv.addComponent(promissoryCheck);
    fv.addComponent(cashCheck);
    fv.addVerticalSpace(4);
    fv.addFieldRow("Tipo de gestión:", managementTypeField);
    fv.addFieldWithExtra("Gestión:", managementCodeField, managementNameField);
    fv.addVerticalSpace(4);
    fv.addFieldWithText("Importe inicio:", amountFromField, " Fin:");
    fv.addComponent(amountToField);
    fv.addVerticalSpace(4);
    fv.addFieldRow("", detailCheck);
    fv.addFieldRow("", includeSelectionCheck);
    fv.addVerticalSpace(4);
    // The destination chooser belongs to the report, and the transfer check in bindFields reads
    // the chosen destination from it.
    fv.addFieldRow("Destino:", report.ensureDestinations(true));

    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Selección", fv);
    tabs.addTab("Clasificación de clientes", report.clientTypeFilter);
    getContentPane().add(tabs);
  }

  private void bindFields() {
    DataRow dr = getRecord();
    // These column names are the keys read by runOffsetQuery and by the printer's summary.
    // Renaming one here needs the same change in those readers.
    dr.setColumn("CLIENTE", clientField);
    dr.setColumn("FECHAINI", dueStartField);
    dr.setColumn("FECHAFIN", dueEndField);
    dr.setColumn("FORMAPAGO", payMethodField);
    dr.setColumn("FPAGT1", giroCheck);
    dr.setColumn("FPAGT2", receiptCheck);
    dr.setColumn("FPAGT3", reissueCheck);
    dr.setColumn("FPAGT4", promissoryCheck);
    dr.setColumn("FPAGT5", cashCheck);
    dr.setColumn("GESTIPO", managementTypeField);
    dr.setColumn("GESCODIGO", managementCodeField);
    dr.setColumn("IMPORTEINI", amountFromField);
    dr.setColumn("IMPORTEFIN", amountToField);
    dr.setColumn("DETALLAR", detailCheck);
    // The name columns are not query parameters. The printer uses them only to label codes in the
    // selection summary.
    dr.setColumn("CLIENTE_NOM", clientNameField);
    dr.setColumn("FORMAPAGO_NOM", payMethodNameField);
    dr.setColumn("GESNOMBRE", managementNameField);
    dr.setColumn("SELECCION", includeSelectionCheck);
    ContactsPanel.addContactsWithSearch(this, clientField, clientNameField,
      "CLIENTES", "Cliente");
    addCodeLookupPair(payMethodField, payMethodNameField, "FORMASPAGO",
      "Forma de pago");
    // A separate row carries the composite key TIPO,CODIGO, so the management code is looked up in
    // CONTACTOS under the chosen type and fills the management name.
    DataRow drc = new DataRow();
    drc.setColumn("TIPO", managementTypeField);
    drc.setColumn("CODIGO", managementCodeField);
    drc.setColumn("NOMBREF", managementNameField);
    addRelationPair("TIPO,CODIGO", drc,
      "CONTACTOS", "Gestión");
    showWarning("CODIGO", drc, "ContactosPorTipo");
    // Detail is refused for Excel output with an SQLException message, because the spreadsheet
    // writer emits only the fourteen group columns and has no place for detail rows.
    handleTransfer(detailCheck, new lib.util.ThrowingRunnable() {
      public void run() throws SQLException {
        if (detailCheck.isSelected() &&
            report.getDestination().equals("Excel")) {
          throw new SQLException(
            "No se pueden detallar los cobros si el destino es Excel.");
        }
      }
    });
  }

  /**
   * The filter panel is not bound to the record, so the base reset leaves it untouched and it has
   * to be reset here as well.
   */
  @Override
  public void resetRecord() throws SQLException, EOFException, FileNotFoundException,
                               InterruptedIOException, UnsupportedEncodingException,
                               SocketException {
    super.resetRecord();
    report.clientTypeFilter.reset();
  }

}
