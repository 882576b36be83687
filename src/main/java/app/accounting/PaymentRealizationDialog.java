/*
 * Realizes the collections checked in the parent window's payments panel by calling the
 * PAGOS_REALIZAR stored procedure with the values bound to the record. The issue type (cheque "C",
 * pagaré "P" or direct debit "D") decides which of due date, series and number are enabled and
 * required. The generate-entry check does the same for concept and counterpart. Choosing a bank
 * feeds its account to the counterpart through ContraAccountListener. Each showCentered resets the
 * form, and accept clears the payments panel's selection once the base accept returns.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;

import lib.util.ConstantValue;
import lib.util.XArray;
import lib.util.XDate;

class PaymentRealizationDialog extends DataEntryDialog {
   /**
    * Defaults to today. For cheque or pagaré, its value is also copied into the due date.
    */
   private DateField dateField = new DateField();
   private ValidatedTextField bankField;
   private ValidatedTextField bankNameField;
   private OptionGroup issueTypeCombo;
   private DateField dueDateField;
   private ValidatedTextField serieField;
   private ValidatedTextField numberField;
   private ObjectCheckBox generateEntryCheck;
   private ValidatedTextField conceptField;
   private ValidatedTextField conceptNameField;
   /**
    * Package-private because ContraAccountListener reads its enabled state and writes the bank
    * account into it.
    */
   ValidatedTextField counterpartField;
   private ValidatedTextField counterpartNameField;
   private ObjectCheckBox saveDirectDebitCheck;
   final CustomerPaymentWindow owner;

   /**
    * The fields must exist before setupOptions, bindFields and buildPanel, each of which refers to
    * them.
    */
   PaymentRealizationDialog(CustomerPaymentWindow window) {
      super(window.getContext(), "Realización de pagos a clientes");
      this.owner = window;
      this.bankField = new IntegerField(this.owner.parentForm.getYearStartLevel());
      this.bankNameField = new ValidatedTextField(40);
      this.issueTypeCombo = new OptionGroup(false);
      this.dueDateField = new DateField();
      this.serieField = new ValidatedTextField(4, true);
      this.numberField = new IntegerField(8);
      this.generateEntryCheck = new ObjectCheckBox("Generar asiento");
      this.conceptField = new IntegerField(3);
      this.conceptNameField = new ValidatedTextField(15);
      this.counterpartField = new AccountField(this.owner.parentForm);
      this.counterpartNameField = new ValidatedTextField(36);
      this.saveDirectDebitCheck = new ObjectCheckBox("Guardar domiciliación en disco");
      this.setupOptions();
      this.bindFields();
      this.buildPanel();
   }

   private void setupOptions() {
      this.issueTypeCombo.refresh();
      this.issueTypeCombo.addItem("Cheque", "C");
      this.issueTypeCombo.addItem("Pagaré", "P");
      this.issueTypeCombo.addItem("Domiciliación", "D");
      // updateIssueFields enables concept and counterpart unconditionally, so updateEntryFields
      // must run after it to disable them again when no entry is generated.
      this.issueTypeCombo.addChangeListener((ChangeListener)(event) -> {
         this.updateIssueFields();

         try {
            this.updateEntryFields();
         } catch (Exception e) {
            this.handleError(e);
         }

      });
      this.dueDateField.setEnabled(false);
      // This listener is added only when CompanySettings is enabled, matching buildPanel, which
      // shows the entry fields only in that case.
      if (CompanySettings.isEnabled()) {
         this.generateEntryCheck.addItemListener((event) -> {
            try {
               this.updateEntryFields();
            } catch (Exception e) {
               this.handleError(e);
            }

         });
      }

   }

   /**
    * Pagaré enables due date, series and number; cheque enables series and number only; direct
    * debit enables none of them and clears all three. Only direct debit enables the save-to-disk
    * check.
    */
   private void updateIssueFields() {
      String issueType = (String)this.issueTypeCombo.getObject();
      this.dueDateField.setEnabled("P".equals(issueType));
      this.serieField.setEnabled("C".equals(issueType) || "P".equals(issueType));
      this.numberField.setEnabled("C".equals(issueType) || "P".equals(issueType));
      this.conceptField.setEnabled(true);
      this.counterpartField.setEnabled(true);
      // Leaving direct debit unticks save-to-disk, so it cannot stay selected while disabled.
      if (!"D".equals(issueType)) {
         this.saveDirectDebitCheck.setSelected(false);
      }

      this.saveDirectDebitCheck.setEnabled("D".equals(issueType));
      if ("D".equals(issueType)) {
         this.dueDateField.setObject((Object)null);
         this.serieField.setObject((Object)null);
         this.numberField.setObject((Object)null);
      } else {
         assert "C".equals(issueType) || "P".equals(issueType);

         // For cheque and pagaré, the due date is reset to the payment date. A cheque keeps that
         // date even though the field is disabled, which satisfies the required check below.
         this.dueDateField.setObject(this.dateField.getObject());
      }

   }

   /**
    * Binds each field to a record column read by the base dialog, sets the defaults, wires the
    * lookups and declares the validation rules.
    */
   private void bindFields() {
      DataRow params = this.getRecord();
      params.setColumn("FECHAPAG", this.dateField);
      params.setColumn("BANCO", this.bankField);
      params.setColumn("EMITIR", this.issueTypeCombo);
      params.setColumn("FECHAVEN", this.dueDateField);
      params.setColumn("SERIE", this.serieField);
      params.setColumn("NUMERO", this.numberField);
      params.setColumn("GENASIENTO", this.generateEntryCheck);
      params.setColumn("CONCEP", this.conceptField);
      params.setColumn("CONTRAP", this.counterpartField);
      params.setColumn("DOMDISCO", this.saveDirectDebitCheck);
      this.setFieldValue(this.dateField, new XDate());
      this.setFieldValue(this.dueDateField, new XDate());
      // Entry generation is ticked by default only when CompanySettings is enabled.
      this.setFieldValue(this.generateEntryCheck, CompanySettings.isEnabled());
      // The bank lookup also reads CUENTA into the listener, which then fills the counterpart
      // account.
      ContraAccountListener accountListener = new ContraAccountListener(this);
      DataRow bankLookup = new DataRow();
      bankLookup.setColumn("TIPO", new ConstantValue("B"));
      bankLookup.setColumn("CODIGO", this.bankField);
      bankLookup.setColumn("NOMBREF", this.bankNameField);
      bankLookup.setColumn("CUENTA", accountListener);
      this.showOptionMessage("TIPO,CODIGO", bankLookup, "CONTACTOS", "Gestión");
      this.showWarning("CODIGO", bankLookup, "ContactosPorTipo");
      this.addCodeDependency(this.conceptField, this.conceptNameField, "CONCONT", "Concepto");
      AccountRegistry.registerBasicAccount(this, this.counterpartField, this.counterpartNameField, "Contrapartida");
      // Payment date and bank are always required. The transfer checks below make due date, series
      // and number required unless the type is direct debit, and make concept and counterpart
      // required only while entry generation is ticked.
      this.requireField(this.dateField, "Fecha de realización");
      this.requireField(this.bankField, "Banco");
      this.handleTransfer(this.dueDateField, () -> {
         if (!"D".equals(this.issueTypeCombo.getObject()) && this.dueDateField.getObject() == null) {
            throw new RequiredFieldException("Fecha de vencimiento");
         }
      });
      this.handleTransfer(this.serieField, () -> {
         if (!"D".equals(this.issueTypeCombo.getObject()) && this.serieField.getObject() == null) {
            throw new RequiredFieldException("Serie del talonario de cheques/pagarés");
         }
      });
      this.handleTransfer(this.numberField, () -> {
         if (!"D".equals(this.issueTypeCombo.getObject()) && this.numberField.getObject() == null) {
            throw new RequiredFieldException("Número del primer cheque/pagaré");
         }
      });
      this.handleTransfer(this.conceptField, () -> {
         if (this.generateEntryCheck.isSelected() && this.conceptField.getObject() == null) {
            throw new RequiredFieldException("Concepto");
         }
      });
      this.handleTransfer(this.counterpartField, () -> {
         if (this.generateEntryCheck.isSelected() && this.counterpartField.getObject() == null) {
            throw new RequiredFieldException("Contrapartida");
         }
      });
   }

   /**
    * Lays out the form. The generate-entry check, concept and counterpart rows appear only when
    * CompanySettings is enabled.
    */
   private void buildPanel() {
      GridFormPanel panel = new GridFormPanel();
      panel.setBorder(new LabeledBorder());
      panel.addFieldRow("F. realización:", this.dateField);
      panel.addFieldWithExtra("Banco:", this.bankField, this.bankNameField);
      panel.addVerticalSpace(4);
      panel.addFieldRow("Emitir:", this.issueTypeCombo);
      panel.addFieldRow("Vencimiento:", this.dueDateField);
      panel.addLabel(" Serie:");
      panel.addComponent(this.serieField);
      panel.addLabel(" Número:");
      panel.addComponent(this.numberField);
      panel.addLabel("del 1º");
      if (CompanySettings.isEnabled()) {
         panel.addVerticalSpace(4);
         panel.addFieldRow("", this.generateEntryCheck);
         panel.addFieldWithExtra("Concepto:", this.conceptField, this.conceptNameField);
         panel.addFieldWithExtra("Contrapartida:", this.counterpartField, this.counterpartNameField);
      }

      panel.addFieldRow("", this.saveDirectDebitCheck);
      this.getContentPane().add(panel);
   }

   /**
    * Prefills the bank with the management code of the payments panel's record. Then it reapplies
    * the issue-type rules and the entry rules, in that order, for the reason given at the
    * issue-type listener.
    */
   @Override
   public void resetRecord() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
      super.resetRecord();
      this.bankField.setObject(this.owner.paymentsPanel.getRecord().getValueByName("GESCODIGO"));
      this.updateIssueFields();
      this.updateEntryFields();
   }

   /**
    * When an entry is generated, the concept is reset to the bank-payment concept from the cash
    * settings. refreshLookups then updates the shown names.
    */
   private void updateEntryFields() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
      boolean generateEntry = this.generateEntryCheck.isSelected();
      this.conceptField.setEnabled(generateEntry);
      this.counterpartField.setEnabled(generateEntry);
      if (generateEntry) {
         this.conceptField.setObject(this.owner.parentForm.getCashSettings().getBankPayment());
      }

      this.refreshLookups();
   }

   /**
    * Resetting on every show keeps values from an earlier realization from carrying over. If the
    * reset fails, the error is reported and the dialog is still shown.
    */
   @Override
   public void showCentered() {
      try {
         this.resetRecord();
      } catch (Exception e) {
         this.handleError(e);
      }

      super.showCentered();
   }

   @Override
   public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
      super.accept();
      // Clears the total and reloads the grid of the payments panel once the base accept has
      // returned.
      this.owner.paymentsPanel.resetSelection();
   }

   @Override
   public void execute() {
      try {
         // The CODIGO of each checked row is collected into an XArray, which is passed as the
         // procedure's last parameter.
         ArrayList checkedRows = this.owner.paymentsPanel.collectionsGrid.getCheckedRows();
         XArray codes = new XArray(checkedRows.size());

         for (DataRow row : (ArrayList<DataRow>)checkedRows) {
            codes.add(row.getValueByName("CODIGO"));
         }

         // The twelve placeholders are filled strictly in the order below, using a running index
         // that starts at 1.
         try (PreparedStatement statement = this.getConnection().prepareStatement("CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            int index = 1;
            statement.setObject(index++, "COBRO");
            statement.setObject(index++, this.bankField.getObject());
            statement.setObject(index++, this.dateField.getObject());
            statement.setObject(index++, this.issueTypeCombo.getObject());
            statement.setObject(index++, this.dueDateField.getObject());
            statement.setObject(index++, this.serieField.getObject());
            statement.setObject(index++, this.numberField.getObject());
            statement.setObject(index++, true);
            statement.setObject(index++, this.generateEntryCheck.getObject());
            statement.setObject(index++, this.conceptField.getObject());
            statement.setObject(index++, this.counterpartField.getObject());
            statement.setObject(index++, codes);
            ResultSet resultSet = statement.executeQuery();
            // Only the first result row is read. A non-null DOMPAGO with save-to-disk ticked
            // queues the DomPagosDisco process for that code.
            Object directDebit = resultSet.next() ? resultSet.getObject("DOMPAGO") : null;
            if (directDebit != null && this.saveDirectDebitCheck.isSelected()) {
               DataRow request = new DataRow("CODIGO");
               request.setValueByName("CODIGO", directDebit);
               this.getMainWindow().runProcessLater("DomPagosDisco", request);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the exception unchanged, with no wrapper, although execute() declares no checked
         // exceptions.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions that execute() cannot declare.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable is rethrown as it is.
      throw (T)thrown;
   }

}
