/*
 * Edits a bank reconciliation header, keyed by bank code and start date, and drives the
 * BANCO_CONCILIAR stored procedure from the form's save action. On a new record, saving imports a
 * bank statement. A Norma 43 text file is sent as raw lines, while a CSV file is parsed into typed
 * rows using options from the owner's import dialog. The procedure's single result row then fills
 * both the current and the saved record. On an existing record, saving asks for confirmation,
 * finalizes the pending entries and reloads from the database.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.ConstantValue;
import lib.util.XArray;
import lib.util.XDate;

class BankReconciliationHeader extends FormTab {
   
   private ValidatedTextField bank;
   private ValidatedTextField bankName;
   private ValidatedTextField startDate;
   private ValidatedTextField endDate;
   private ValidatedTextField startBalance;
   private ValidatedTextField endBalance;

   final BankReconciliationFrame owner;
   
   BankReconciliationHeader(BankReconciliationFrame xowner) {
      super(xowner, "BANCONCIL", "Conciliaciones bancarias");
      owner = xowner;
      
      // The bank code field is built from the company's year-start level, which CompanySettings
      // derives as the movement level minus four: a movement level of 10 gives 6.
      bank = new IntegerField(owner.context.getYearStartLevel());
      bankName = new ValidatedTextField(40);
      startDate = new DateField();
      endDate = new DateField();
      startBalance = new DecimalField(10, 2);
      endBalance = new DecimalField(10, 2);
      enableNew(true);
      enableDelete(false);
      // The menu button runs beforeSave: the statement import, or the reconciliation once imported.
      enableRefresh(true);
      
      // Only these five widgets are bound to BANCONCIL columns; bankName is filled through the
      // CONTACTOS row below and is not part of the saved record.
      DataRow record = getRecord();
      record.setValueByName("BANCO", bank);
      record.setValueByName("FECHAINI", startDate);
      record.setValueByName("FECHAFIN", endDate);      
      record.setValueByName("SALDOINI", startBalance);
      record.setValueByName("SALDOFIN", endBalance);
      
      // At most one reconciliation exists per bank and start date; reconcilePending sends exactly
      // these two values to identify it.
      setPrimaryKey("BANCO,FECHAINI");
      
      // other database tables
      ConstantValue type = new ConstantValue("B");
      DataRow key = new DataRow();
      key.setValueByName("CODIGO", bank);
      key.setValueByName("TIPO", type);
      showMessage("CODIGO", key, "BANCOS");

      DataRow record1 = new DataRow();
      record1.setValueByName("TIPO", type);
      record1.setValueByName("CODIGO", bank);
      record1.setValueByName("NOMBREF", bankName);
      // Matches CONTACTOS on TIPO and CODIGO and maps its NOMBREF column into bankName, so the
      // shown name follows the typed bank code.
      showOptionMessage("TIPO,CODIGO", record1, "CONTACTOS", "Banco");
      addRelationPair("CODIGO", record1, "BANCOS", "BANCO");
      
      // End date and both balances are read-only because they come from the procedure's result row
      // after an import.
      setEnabledFor(endDate, false);
      setEnabledFor(startBalance, false);
      setEnabledFor(endBalance, false);
   }
   
   final void buildLayout() {
      FormPanel titlePanel = new FormPanel();      
      titlePanel.setBorder(new LabeledBorder());
      titlePanel.addRow("Banco:", bank, bankName);
      titlePanel.addRow("Fecha inicio:", startDate);
      titlePanel.addRow("Fecha fin:", endDate, new JLabel(IconRegistry.hintIcon));
      titlePanel.addRow("Saldo inicio:", startBalance);
      titlePanel.addRow("Saldo fin:", endBalance);

      owner.addKeyListeners(new JComponent[] {startDate});
      
      getContentContainer().add(titlePanel, BorderLayout.NORTH);
      getContentContainer().add (owner.reconciliationPanel.getView(), BorderLayout.CENTER);
   }

   @Override
   public void beforeSave() throws SQLException, EOFException,
         FileNotFoundException, InterruptedIOException,
         UnsupportedEncodingException, SocketException {
      // A successful import calls setNewRecordState(false), so the next save on the same record
      // takes the finalize branch instead.
      if (isNewRecord()) {
         importStatement();
      }
      else {                
         reconcilePending();
      }
   }
   
   private void importStatement() throws SQLException, EOFException,
         FileNotFoundException, InterruptedIOException,
         UnsupportedEncodingException, SocketException {
      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle("Fichero - Norma 43 / CSV");
      if (!fileChooser.openFile(getWindow())) {
         return;
      }
      File file = fileChooser.getSelectedFile();
      // The extension check ignores case, so extracto.Csv takes the CSV path; any other name,
      // including one without an extension, is read as Norma 43.
      if (file.getName().toUpperCase().endsWith(".CSV")) {
         importCsvFile(file);
      }
      else {
         importNorm43File(file);
      }
   }

   private void importNorm43File(final File file) throws SQLException,
         EOFException, FileNotFoundException, InterruptedIOException,
         UnsupportedEncodingException, SocketException {
      // The lambda cannot declare checked exceptions, so any failure is passed back unchanged
      // through sneakyThrow and surfaces as one of the types this method declares.
      executeQuery(() -> {
         try {
            XArray rows = readLines(file);
            try (PreparedStatement ps =
               getConnection().prepareStatement("CALL BANCO_CONCILIAR ('INSERT',?)")) {
               ps.setObject(1, rows);
               ResultSet rs = ps.executeQuery();
               // Loading the one result row into both the record and the saved copy leaves the
               // form with no pending changes.
               rs.next();
               getRecord().loadFromResultSet(rs);
               getSavedData().loadFromResultSet(rs);
               setNewRecordState(false);
               loadRecord();
            }
         }
         catch (Exception ex) {
            sneakyThrow(ex);
         }
      });
   }

   private XArray readLines(File file) throws IOException {
      try (LineReader lr = new LineReader(file.getPath(), true)) {
         String line;
         XArray rows = new XArray();
         while ((line = lr.readLine()) != null) {
            // Reading stops at the first line shorter than two characters, so lines A, B, empty, C
            // send only A and B.
            if (line.length() < 2) {
               break;
            }
            rows.add(line);
         }
         return rows;
      }
   }

   private void importCsvFile(File file) throws SQLException,
         EOFException, FileNotFoundException, InterruptedIOException,
         UnsupportedEncodingException, SocketException {
      // The dialog is created once per frame and reused, so its last settings remain for the next
      // import.
      if (owner.importDialog == null) {
         owner.importDialog = new BankCsvImportDialog(owner);
      }
      owner.importDialog.showCentered();
      if (!owner.importDialog.isAccepted()) {
         return;
      }
      // Dialog values are copied into finals before executeQuery, so the lambda works from these
      // fixed values.
      final Integer bankId = owner.importDialog.bankField.getValue();
      final XDate start = 
         owner.importDialog.startDate.parseInput();
      final XDate end = 
         owner.importDialog.endDate.parseInput();
      final BigDecimal startBalance = 
         owner.importDialog.initialBalance.getDecimal();
      final String fieldsep = 
         owner.importDialog.fieldSeparator.getStringValue();
      final String textsep = 
         owner.importDialog.textSeparator.getStringValue();
      final String decimalcomma = 
         owner.importDialog.decimalComma.getStringValue();
      final String datefmt =
         owner.importDialog.dateFormat.getStringValue();
      final boolean dosconvert =
         owner.importDialog.dosConvert.isSelected();
      executeQuery(() -> {
         try {
            XArray csvRows =
               parseCsvFile(file, dosconvert, fieldsep, textsep, decimalcomma, datefmt);
            // The placeholders take bank, start date, end date, start balance and rows in that
            // order, matching the column increments below.
            String sql = "CALL BANCO_CONCILIAR ('INSERT',?,?,?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
               int column = 1;
               ps.setObject(column++, bankId);
               ps.setObject(column++, start);
               ps.setObject(column++, end);
               ps.setObject(column++, startBalance);
               ps.setObject(column++, csvRows);
               ResultSet rs = ps.executeQuery();
               rs.next();
               getRecord().loadFromResultSet(rs);
               getSavedData().loadFromResultSet(rs);
               setNewRecordState(false);
               loadRecord();
            }
         }
         catch (Exception ex) {
            sneakyThrow(ex);
         }
      });
   }

   private XArray parseCsvFile(File file, boolean dosconvert, String fieldsep, 
         String textsep, String decimalcomma, String datefmt) 
         throws IOException, SQLException {
      // Each separator and the decimal mark must be one character, since only charAt(0) reaches
      // CsvReader; these asserts run only with assertions enabled.
      assert fieldsep.length() == 1;
      assert textsep.length() == 1;
      assert decimalcomma.length() == 1;
      
      XArray rows = new XArray();
      try (CsvReader readerCsv = new CsvReader(file.getPath(), dosconvert,
            fieldsep.charAt(0), textsep.charAt(0), decimalcomma.charAt(0), datefmt)) {
         readerCsv.nextLine();
         while (readerCsv.hasChar()) {
            // Java evaluates arguments left to right, so each line is read as date, then document
            // string, then amount scaled to two decimals, before any optional column.
            addRow(readerCsv, rows, readerCsv.readDate(), readerCsv.readString(), 
               readerCsv.readDecimalScaled(2));
            readerCsv.nextLine();
         }
      }
      return rows;
   }

   private void addRow(CsvReader readerCsv, XArray rows,
         XDate date, String doc, BigDecimal amount) throws SQLException {
      // Lines whose date or amount reads as null are skipped.
      if (date == null || amount == null) {
         return;
      }
      // A row holds three to six values: date, document and amount, then optionally an account, an
      // integer and a string cut to 20 characters, each added only while the line has another
      // column.
      XArray row = new XArray();
      row.add(date);
      row.add(doc);
      row.add(amount);
      if (readerCsv.hasColumn()) {
         String account = readerCsv.readString();
         if (account != null) {
            // A non-null account is resized to the movement level; a null account is still added
            // so later columns keep their positions.
            account = AccountRegistry.adjustAccountLength(
               owner.context.getMovementLevel(), account);
         }
         row.add(account);
      }
      if (readerCsv.hasColumn()) {
         row.add(readerCsv.readInteger());
      }
      if (readerCsv.hasColumn()) {
         row.add(readerCsv.readStringMax(20));
      }
      rows.add(row);
   }

   private void reconcilePending() throws SQLException, EOFException,
         FileNotFoundException, InterruptedIOException,
         UnsupportedEncodingException, SocketException {
      if (!Dialogs.confirm(getWindow(),
            "Conciliaciones bancarias",
            "¿Desea realizar la conciliación de los apuntes pendientes?",
            "Sí", "No", Dialogs.DEFAULT_OPTION)) {
         return;
      }
      executeQuery(() -> {
         try {
            // FINALIZ identifies the reconciliation by bank and start date and returns no row;
            // refreshFromDb then reloads the form.
            String sql = "CALL BANCO_CONCILIAR ('FINALIZ',?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
               ps.setObject(1, bank.getObject());
               ps.setObject(2, startDate.getObject());
               ps.executeUpdate();
               refreshFromDb();
            }
         }
         catch (Exception ex) {
            sneakyThrow(ex);
         }
      });
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> void sneakyThrow(Throwable ex) throws T {
      // Erasure makes the cast a no-op, so ex itself is thrown unwrapped and callers need no
      // throws clause for it.
      throw (T) ex;
   }
}
