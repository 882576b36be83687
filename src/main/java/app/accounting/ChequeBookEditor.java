/*
 * Edits one cheque or promissory note in TALONARIO, keyed by type, bank, series and number, inside
 * a ChequeBookFrame. The constructor creates the fields, fills both option groups and binds each
 * field to a record column. The owning frame calls buildLayout only after it has created its
 * collections and payments statements, because buildLayout places their grids in the tabs.
 * Deleting a document and cancelling a charge go through stored procedures. onReset offers to
 * print the current document, and afterLoad picks the tab that matches the subject type.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

/// Hoja principal del formulario para gestión de los cheques y pagarés
/// emitidos a través de cada cuenta bancaria de la empresa.
///
class ChequeBookEditor extends FormTab {

  /**
   * Stores C for a cheque or P for a promissory note, and is the first key column and the first
   * parameter of each stored procedure called here.
   */
  private OptionGroup typeCombo = new OptionGroup("Tipo:", true);
  private ValidatedTextField bankField;
  private ValidatedTextField bankSearch;
  private ValidatedTextField serieField;
  private ValidatedTextField numberField;
  private DateField issueDateField;
  private DateField dueDateField;
  private DateField chargeDateField;
  private OptionGroup subjectTypeCombo;
  private ValidatedTextField subjectCodeField;
  private ValidatedTextField subjectNameField;
  private ValidatedTextField amountField;
  private ValidatedTextField issueEntryField;
  private ValidatedTextField chargeEntryField;
  private ValidatedTextField domiciliationField;
  private ValidatedTextField conceptField;
  private ValidatedTextField conceptNameField;
  private ValidatedTextField counterpartField;
  private ValidatedTextField counterpartNameField;
  private OptionDialog printDialog;
  private TabbedPane tabs;

  final ChequeBookFrame owner;


  ChequeBookEditor(final ChequeBookFrame owner) {
    super(owner, "TALONARIO", "Cheques y pagarés");
    this.owner = owner;

    // Bank and subject codes take their width from the same company setting, so both hold contact
    // codes of one length.
    bankField = new IntegerField(owner.config.getYearStartLevel());
    bankSearch = new ValidatedTextField(40);
    serieField = new ValidatedTextField(4);
    numberField = new IntegerField(8);
    issueDateField = new DateField();
    dueDateField = new DateField();
    chargeDateField = new DateField();
    subjectTypeCombo = new OptionGroup(false);
    subjectCodeField = new IntegerField(owner.config.getYearStartLevel());
    subjectNameField = new ValidatedTextField(34);
    amountField = new DecimalField(9, 2);
    issueEntryField = new IntegerField(6);
    chargeEntryField = new IntegerField(6);
    domiciliationField = new IntegerField(6);
    conceptField = new IntegerField(3);
    conceptNameField = new ValidatedTextField(15);
    // The counterpart account width comes from a separate setting, so it can differ from the
    // contact code width.
    counterpartField = new ValidatedTextField(owner.config.getMovementLevel());
    counterpartNameField = new ValidatedTextField(30);
    tabs = new TabbedPane();

    // Especificar restricciones.
    setRequireExisting(false);
    enableSearch(true);
    enableReset(true);
    enableRefresh(true);

    // Configuración del elemento combinado.
    typeCombo.refresh();
    // The stored values C and P, not the labels, are what reach the TIPO column, the procedure
    // parameters and the print parameters.
    typeCombo.addItem("Cheque", "C");
    typeCombo.addItem("Pagaré", "P");

    subjectTypeCombo.refresh();
    // C, P and A are the only values afterLoad accepts; any other loaded value ends in an
    // AssertionError.
    subjectTypeCombo.addItem("Cliente", "C");
    subjectTypeCombo.addItem("Proveedor", "P");
    subjectTypeCombo.addItem("Acreedor", "A");

    bindFields();
  }


  //------------------------------------------------------------------
  // Estructura de la hoja principal.

  /// Configura las variables globales de la tabla.
  ///
  private void bindFields() {
    final DataRow title = getRecord();
    title.setValueByName("TIPO", typeCombo);
    title.setValueByName("BANCO", bankField);
    title.setValueByName("SERIE", serieField);
    title.setValueByName("NUMERO", numberField);
    title.setValueByName("FECHA", issueDateField);
    title.setValueByName("FECHAVEN", dueDateField);
    title.setValueByName("FCARGO", chargeDateField);
    title.setValueByName("CONTIP", subjectTypeCombo);
    title.setValueByName("CONCOD", subjectCodeField);
    title.setValueByName("IMPORTE", amountField);
    title.setValueByName("DOMPAGO", domiciliationField);
    // Concept, counterpart and both entry numbers are bound only when CompanySettings.isEnabled()
    // is true, and buildLayout shows them under the same test, so the two checks must stay in
    // step.
    if (CompanySettings.isEnabled()) {
      title.setValueByName("CONCEP", conceptField);
      title.setValueByName("CONTRAP", counterpartField);
      title.setValueByName("ASIENTOEMI", issueEntryField);
      title.setValueByName("ASIENTOCAR", chargeEntryField);
    }
    // The same four columns, in this order, are passed to TALONARIO_DELETE, to
    // TALONARIO_ANULAR_CARGO and to the print parameters.
    setPrimaryKey("TIPO,BANCO,SERIE,NUMERO");
    setSearchKey("TIPO,BANCO,SERIE,NUMERO");

    // Establecer y formatear las tablas relacionadas.
    ContactsPanel.addContacts(this, bankField, bankSearch, "BANCOS");

    // Each related row maps key fields to display fields in another table: subject type and code
    // fetch the subject's name from CONTACTOS, concept code fetches its name from CONCONT, and
    // counterpart code fetches its name from CUENTAS.
    DataRow relatedTable = new DataRow();
    relatedTable.setValueByName("TIPO", subjectTypeCombo);
    relatedTable.setValueByName("CODIGO", subjectCodeField);
    relatedTable.setValueByName("NOMBREF", subjectNameField);
    showMessage("TIPO,CODIGO", relatedTable, "CONTACTOS");

    relatedTable = new DataRow();
    relatedTable.setValueByName("CODIGO", conceptField);
    relatedTable.setValueByName("NOMBRE", conceptNameField);
    showMessage("CODIGO", relatedTable, "CONCONT");

    relatedTable = new DataRow();
    relatedTable.setValueByName("CODIGO", counterpartField);
    relatedTable.setValueByName("NOMBRE", counterpartNameField);
    showMessage("CODIGO", relatedTable, "CUENTAS");

    // These four fields are disabled under the same condition under which they were bound, so they
    // are only ever shown and never typed into here.
    if (CompanySettings.isEnabled()) {
      setEnabledFor(conceptField, false);
      setEnabledFor(counterpartField, false);
      setEnabledFor(issueEntryField, false);
      setEnabledFor(chargeEntryField, false);
    }

    // Prohibir la edición de algunos campos.
    setEnabledFor(subjectTypeCombo, false);
    setEnabledFor(subjectCodeField, false);
    setEnabledFor(issueDateField, false);
    setEnabledFor(dueDateField, false);
    setEnabledFor(chargeDateField, false);
    setEnabledFor(amountField, false);
    setEnabledFor(domiciliationField, false);

    // Desactivar las hojas de desglose.
    setEnabledFor(tabs, false);
  }


  /// Construye el formulario, constituido por una hoja principal y otras dos
  /// de desglose.
  ///
  final void buildLayout() {
    // El formulario principal.
    final FormPanel bankData = new FormPanel();
    bankData.setBorder(new LabeledBorder());
    bankData.addRow("Banco:", bankField, bankSearch);
    bankData.addRow("Serie:", serieField);
    bankData.addRow("Número:", numberField);

    final JPanel chequeData = new JPanel(new BorderLayout());
    chequeData.add(typeCombo, BorderLayout.WEST);
    chequeData.add(bankData, BorderLayout.CENTER);

    final GridFormPanel subjectData = new GridFormPanel();
    subjectData.setBorder(new LabeledBorder());
    subjectData.addFieldRow("Tipo de sujeto:", subjectTypeCombo);
    subjectData.addFieldWithExtra("Sujeto pasivo:", subjectCodeField, subjectNameField);
    if (CompanySettings.isEnabled()) {
      subjectData.addFieldWithExtra("Concepto:", conceptField, conceptNameField);
      subjectData.addFieldWithExtra("Contrapartida:", counterpartField, counterpartNameField);
    }
    subjectData.addFieldRow("Vencimiento:", dueDateField);
    subjectData.addLabel("  Importe:");
    subjectData.addComponent(amountField);

    final GridFormPanel datesData = new GridFormPanel();
    datesData.setBorder(new LabeledBorder());
    datesData.addFieldRow("Fecha de emisión:", issueDateField);
    if (CompanySettings.isEnabled()) {
      datesData.addFieldRow("Asiento:", issueEntryField);
      datesData.addVerticalSpace(4);
    }
    datesData.addFieldRow("Fecha de cargo:", chargeDateField);
    if (CompanySettings.isEnabled()) {
      datesData.addFieldRow("Asiento:", chargeEntryField);
      datesData.addVerticalSpace(4);
    }
    datesData.addFieldRow("Domiciliación:", domiciliationField);

    final JPanel chequeEntry = new JPanel(new BorderLayout());
    chequeEntry.add(subjectData, BorderLayout.WEST);
    chequeEntry.add(datesData, BorderLayout.CENTER);

    // Las hojas de desglose.
    tabs.addTab("Pagos a cliente", owner.collectionsStatement.getGrid());
    tabs.addTab("Pagos a proveedor/acreedor", owner.paymentsStatement.getGrid());
    // Both tabs start disabled; afterLoad relies on index 0 holding customer payments and index 1
    // supplier or creditor payments, so the order of the addTab calls matters.
    tabs.setEnabledAt(0, false);
    tabs.setEnabledAt(1, false);

    final LinearPanel layout = new LinearPanel(true);
    layout.add(chequeData);
    layout.add(chequeEntry);
    layout.add(tabs, 1);
    getContentContainer().add(layout);
  }


  //------------------------------------------------------------------
  // Operaciones de base de datos.

  @Override
  @lombok.SneakyThrows
  public void deleteRecord() {
    // Use stored procedure.
    try (final PreparedStatement opDelete = getConnection().prepareStatement("CALL TALONARIO_DELETE (?,?,?,?)")) {
      // Parameters follow the key order and are read from the fields, not the record. SneakyThrows
      // lets an SQLException from the procedure escape, even though this override declares no
      // exception.
      int ix = 1;
      opDelete.setObject(ix++, typeCombo.getObject());
      opDelete.setObject(ix++, bankField.getObject());
      opDelete.setObject(ix++, serieField.getObject());
      opDelete.setObject(ix++, numberField.getObject());
      opDelete.executeUpdate();
    }
  }


  /**
   * When the document has a charge date and the user confirms, cancels the charge through
   * TALONARIO_ANULAR_CARGO, then clears the charge date and charge entry. With no charge date, or
   * when the user declines, nothing changes and saving continues.
   */
  @Override
  public void beforeSave()
      throws SQLException, EOFException,
             FileNotFoundException, InterruptedIOException,
             UnsupportedEncodingException, SocketException {
    // Anular el cargo si lo hay y el usuario lo confirma.
    if (chargeDateField.getObject() != null
        && Dialogs.confirm(getContext(), "Atención",
        "¿Desea anular el cargo del cheque/pagaré actual?",
        "Sí", "No", Dialogs.DEFAULT_OPTION)) {
      // Anular el cargo en la base de datos.
      executeQuery(() -> {
        // Use stored procedure.
        try (final PreparedStatement opAnular = getConnection().prepareStatement("CALL TALONARIO_ANULAR_CARGO (?,?,?,?)")) {
          int ix = 1;
          // Here the key values come from the bound record, whereas deleteRecord reads the fields
          // directly.
          final DataRow title = getRecord();
          opAnular.setObject(ix++, title.getValueByName("TIPO"));
          opAnular.setObject(ix++, title.getValueByName("BANCO"));
          opAnular.setObject(ix++, title.getValueByName("SERIE"));
          opAnular.setObject(ix++, title.getValueByName("NUMERO"));
          opAnular.executeUpdate();
        }
      });

      // Actualizar registro y modelo de datos.
      chargeDateField.setObject((Object) null);
      chargeEntryField.setObject((Object) null);
      // Copying the record into the saved data after clearing the two fields makes the two compare
      // equal, so the cleared values do not count as pending edits.
      getSavedData().copyFrom(getRecord());
    }
  }


  @Override
  public void onReset() {
    // The print-choice dialog is built on the first call and reused afterwards.
    if (printDialog == null) {
      printDialog = new OptionDialog(getContext(), owner.getTitle());
      printDialog.addOption("Imprimir cheque o pagaré", "TALONARIO");
      printDialog.addOption("Imprimir carta", "TalonarioCartas");
    }

    // The selected option's value is the report name, TALONARIO or TalonarioCartas; a null
    // selection means the user cancelled, and no report runs.
    final String formName = (String) printDialog.select();
    if (formName != null) {
      final DataRow params = new DataRow("TIPO", "BANCO", "SERIE", "NUMINI", "NUMFIN");
      params.setValueByName("TIPO", typeCombo.getObject());
      params.setValueByName("BANCO", bankField.getObject());
      params.setValueByName("SERIE", serieField.getObject());
      params.setValueByName("NUMINI", numberField.getObject());
      // NUMINI and NUMFIN both take the current number, so the range covers only this document;
      // for example, number 125 prints 125 to 125.
      params.setValueByName("NUMFIN", numberField.getObject());
      getContext().runReport(formName, params);
    }
  }


  /**
   * A subject type of C selects index 0, and P or A selects index 1; any other value, null
   * included, throws an AssertionError.
   */
  @Override
  public void afterLoad() {
    final String contip = (String) subjectTypeCombo.getObject();
    if ("C".equals(contip)) {
      tabs.setSelectedIndex(0);
    } else if ("P".equals(contip) || "A".equals(contip)) {
      tabs.setSelectedIndex(1);
    } else {
      throw new AssertionError();
    }
  }
}
