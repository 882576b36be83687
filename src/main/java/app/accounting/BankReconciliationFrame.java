package app.accounting;

/**
 * Ventana de conciliaciones bancarias: la cabecera de cada conciliación (banco y fechas) y sus
 * movimientos del extracto.
 */
public class BankReconciliationFrame extends FormFrame {

   final CompanySettings context;
   final BankReconciliationHeader headerPanel;
   final BankReconciliationLines reconciliationPanel;
   /** Se crea en la primera importación de un CSV y se conserva con sus valores. */
   BankCsvImportDialog importDialog;

   public BankReconciliationFrame(ApplicationWindow window, CompanySettings settings) {
      super(window);
      // The context must be set before the header is built, because the header's constructor reads
      // the year start level from it.
      context = settings;
      headerPanel = new BankReconciliationHeader(this);
      // The lines panel must exist before the header builds its layout, which embeds it.
      reconciliationPanel = new BankReconciliationLines(this);
      headerPanel.buildLayout();
      setResizable(true);
   }

   /** Consulta de las conciliaciones bancarias. */
   public static QueryDialog createBankReconciliation(ApplicationWindow window, CompanySettings settings) {
      // Rows are keyed by BANCO,FECHAINI, the same pair the header uses as its primary key.
      QueryDialog dialog = new QueryDialog(window, "Conciliaciones bancarias", "BANCONCIL", "BANCO,FECHAINI");
      dialog.addColumn("BANCO", "Banco", settings.getYearStartLevel(), "BANCO,FECHAINI");
      dialog.addField("FECHAINI", "Fecha inicio", 10);
      dialog.addField("FECHAFIN", "Fecha fin", 10);
      dialog.addNumericColumn("SALDOINI", "Saldo inicio", 12, 2);
      dialog.addNumericColumn("SALDOFIN", "Saldo fin", 12, 2);
      return dialog;
   }
}
