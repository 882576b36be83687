package app.accounting;

import java.awt.BorderLayout;

/**
 * Datos para importar un extracto bancario en CSV: banco, periodo, saldo inicial y formato del
 * fichero.
 */
class BankCsvImportDialog extends DataEntryDialog {

   final IntegerField bankField;
   final ValidatedTextField bankName = new ValidatedTextField(40);
   final DateField startDate = new DateField();
   final DateField endDate = new DateField();
   final DecimalField initialBalance = new DecimalField(10, 2);
   /**
    * These fields hold one character, which matches what parseCsvFile asserts.
    */
   final ValidatedTextField fieldSeparator = new ValidatedTextField(1);
   final ValidatedTextField textSeparator = new ValidatedTextField(1);
   final ValidatedTextField decimalComma = new ValidatedTextField(1);
   final ValidatedTextField dateFormat = new ValidatedTextField(10);
   final ObjectCheckBox dosConvert = new ObjectCheckBox("Convertir caracteres de DOS");

   BankCsvImportDialog(BankReconciliationFrame owner) {
      super(owner.getMainWindow(), "Importación de extracto bancario CSV");
      // The width of the bank code follows the company's year start level, as in the other bank
      // code fields.
      bankField = new IntegerField(owner.context.getYearStartLevel());

      DataRow record = getRecord();
      record.setColumn("BANCO", bankField);
      record.setColumn("FECHAINI", startDate);
      record.setColumn("FECHAFIN", endDate);
      record.setColumn("SALDOINI", initialBalance);
      record.setColumn("SEPCAMPOS", fieldSeparator);
      record.setColumn("SEPTEXTO", textSeparator);
      record.setColumn("COMADECIMAL", decimalComma);
      record.setColumn("FORMATOFECHA", dateFormat);
      record.setColumn("DOS", dosConvert);

      DataRow bank = new DataRow();
      // The constant TIPO "B" restricts the contact lookup to banks.
      bank.setColumn("TIPO", new lib.util.ConstantValue("B"));
      // The record and the bank row share the same bankField, so entering a code shows its name.
      bank.setColumn("CODIGO", bankField);
      bank.setColumn("NOMBREF", bankName);
      showOptionMessage("TIPO,CODIGO", bank, "CONTACTOS", "Banco");
      showWarning("CODIGO", bank, "BANCOS");
      // Each separator is a single character; the reader uses only the first one.
      fieldSeparator.setObject(";");
      textSeparator.setObject("\"");
      decimalComma.setObject(",");
      // Defaults suit a semicolon-separated file with quoted text, a decimal comma and day-first
      // dates. The dialog is kept, so later edits persist.
      dateFormat.setObject("dd/MM/yyyy");

      GridFormPanel panel0 = new GridFormPanel();
      panel0.setBorder(new LabeledBorder());
      panel0.addFieldWithExtra("Banco:", bankField, bankName);
      panel0.addFieldWithText("Fecha inicio:", startDate, "  Fecha fin:");
      panel0.addComponent(endDate);
      panel0.addFieldRow("Saldo inicio:", initialBalance);
      GridFormPanel panel1 = new GridFormPanel();
      panel1.setBorder(new LabeledBorder("Formato CSV"));
      panel1.addFieldRow("Separador de campos:", fieldSeparator);
      panel1.addFieldRow("Separador de texto:", textSeparator);
      panel1.addFieldRow("Coma decimal:", decimalComma);
      panel1.addFieldRow("Formato de fecha:", dateFormat);
      panel1.addComponentRow(dosConvert);
      getContentPane().add(panel0, BorderLayout.NORTH);
      getContentPane().add(panel1, BorderLayout.CENTER);
   }
}
