package app.accounting;

/**
 * Action that opens a single-panel dialog for changing company or year.
 */
public class CompanyYearDialog2 extends BaseAction {
   public CompanyYearDialog2(MainWindow2 mainWindow) {
      super(mainWindow, "Cambio de empresa / año");
      new CompanyYearHelpPanel(this);
   }
}
