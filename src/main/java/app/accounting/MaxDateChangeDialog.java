/*
 * Action that keeps the company settings passed in and opens a ChangeMaxDateDialog bound to
 * itself.
 */
package app.accounting;

public class MaxDateChangeDialog extends BaseAction {
   CompanySettings session;

   public MaxDateChangeDialog(ApplicationWindow mainWindow, CompanySettings session) {
      super(mainWindow, "Cambio de fecha máxima");
      this.session = session;
      new ChangeMaxDateDialog(this);
   }
}
