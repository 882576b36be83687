package app.accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Movimientos del extracto de la conciliación elegida en la cabecera. Sólo se editan sus datos
 * contables; al guardar una línea se vuelve a buscar su apunte (BANCO_CONCILIAR).
 */
class BankReconciliationLines extends EditTab {

   /**
    * The date belongs to the imported statement, so it is shown but disabled further down.
    */
   private final DateField dateField = new DateField();
   private final AccountField accountField;
   private final ValidatedTextField accountName = new ValidatedTextField(40);
   private final IntegerField conceptField = new IntegerField(3);
   private final ValidatedTextField conceptName = new ValidatedTextField(40);
   private final ValidatedTextField documentField = new ValidatedTextField(20);
   private final ValidatedTextField imputationField = new ValidatedTextField(4);
   private final ValidatedTextField imputationName = new ValidatedTextField(30);

   final BankReconciliationFrame owner;

   BankReconciliationLines(BankReconciliationFrame frame) {
      super(frame, "BANCONCILIN", "Movimientos");
      owner = frame;
      accountField = new AccountField(frame.context);

      // BANCO, FECHAINI and LINEA form the key and are read back in update to reconcile the saved
      // line.
      DataRow row = getRecord();
      row.addColumn("BANCO");
      row.addColumn("FECHAINI");
      row.addColumn("LINEA");
      row.setValueByName("FECHA", dateField);
      row.addColumn("ESDEBE");
      row.addColumn("VALOR");
      row.addColumn("OBSERV");
      row.setValueByName("CUENTA", accountField);
      row.setValueByName("CONCEP", conceptField);
      row.setValueByName("DOCUM", documentField);
      row.setValueByName("IMPUTACION", imputationField);
      row.addColumn("REPASO");
      row.addColumn("ASIENTO");
      setPrimaryKey("BANCO,FECHAINI,LINEA");
      // Only the lines of the reconciliation selected in the header (same BANCO and FECHAINI) are
      // listed.
      setParentTable(owner.headerPanel, "BANCO,FECHAINI");
      // The lines come from the imported statement: none is added or removed here.
      enableNew(false);
      enableDelete(false);
      // The date is statement data, not accounting data, so it stays read-only.
      dateField.setEnabled(false);

      AccountRegistry.registerImputedAccount(this, accountField, accountName, imputationField, "Cuenta");
      addKeyLookupPair(conceptField, conceptName, "CONCONT", "Concepto");
      addKeyLookupPair(imputationField, imputationName, "IMPUTACIONES", "Imputación");

      DataGrid grid = createGrid(10);
      grid.addCheckColumnWithKey("FECHA", "Fecha", 10, "BANCO,FECHAINI,FECHA,LINEA");
      // A null ESDEBE shows a blank cell; true shows D (debit), false shows H (credit).
      grid.addHookColumn("D/H", 3, r -> r.isNullByName("ESDEBE") ? null : (r.getBooleanByName("ESDEBE") ? " D " : " H "));
      grid.addNumberColumn("VALOR", "Importe", 12, 2);
      grid.addLockedColumn("OBSERV", "Observaciones", 30);
      grid.addLockedColumn("CUENTA", "Cuenta", frame.context.getMovementLevel());
      grid.addHookColumn("Asiento", 8, r -> r.getValueByName("ASIENTO"));
   }

   /** La tabla de movimientos con los datos contables de la línea actual debajo. */
   final JComponent getView() {
      GridFormPanel form = new GridFormPanel();
      form.setBorder(new LabeledBorder());
      form.addFieldRow("Fecha:", dateField);
      form.addFieldWithExtra("Cuenta:", accountField, accountName);
      form.addFieldWithExtra("Concepto:", conceptField, conceptName);
      form.addFieldRow("Documento:", documentField);
      form.addFieldWithExtra("Imputación:", imputationField, imputationName);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(getGrid(), BorderLayout.CENTER);
      panel.add(form, BorderLayout.SOUTH);
      return panel;
   }

   @Override
   @SneakyThrows
   public void update() {
      // The line is saved first, so BANCO_CONCILIAR searches for the entry with the data just
      // stored.
      super.update();
      DataRow row = getRecord();
      // SneakyThrows lets a SQLException from the call escape without being declared.
      try (PreparedStatement ps = getConnection().prepareStatement("CALL BANCO_CONCILIAR (?,?,?)")) {
         ps.setObject(1, row.getValueByName("BANCO"));
         ps.setObject(2, row.getValueByName("FECHAINI"));
         ps.setObject(3, row.getValueByName("LINEA"));
         ps.executeQuery();
      }
   }
}
