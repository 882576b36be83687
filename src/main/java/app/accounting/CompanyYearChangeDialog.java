/*
 * Action that opens a help panel whose accept reopens the connection to switch company or year.
 */
package app.accounting;

public class CompanyYearChangeDialog extends BaseAction {
   public CompanyYearChangeDialog(ApplicationWindow mainWindow) {
      super(mainWindow, "Cambio de empresa / año");
      new CompanyYearHelpPanel(this);
   }
}
