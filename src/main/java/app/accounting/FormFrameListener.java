/*
 * Connects a FormFrame's internal frame events to its toolbar wiring: activation refreshes the
 * current table and then binds the toolbar, while deactivation clears the spacer text and detaches
 * the listeners showInDesktop attached, choosing saveAction and printAction over the table
 * fallbacks the same way.
 */
package app.accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class FormFrameListener extends InternalFrameAdapter {
  
  
  final FormFrame owner;
  
  FormFrameListener(FormFrame owner) {
    this.owner = owner;
  }  
  
  
  @Override
  public void internalFrameActivated(InternalFrameEvent e) {
    try {
      owner.refreshOnActivation();
    } catch (AssertionError | Exception ex) {
      owner.handleError(ex);
    } finally {
      // In finally, so the toolbar is rebound even when the refresh fails.
      owner.showInDesktop();
    }
  }
  
  @Override
  public void internalFrameDeactivated(InternalFrameEvent e) {
    MainToolBar di = owner.getToolbar();
    di.spacer.setText(null);
    di.save.removeCurrentActionListener(owner.currentTable.getSaveListener());
    di.clear.removeCurrentActionListener(owner.currentTable.getNewListener());
    di.delete.removeCurrentActionListener(owner.currentTable.getDeleteListener());
    di.undo.removeCurrentActionListener(owner.currentTable.getUndoListener());
    di.changePassword.removeCurrentActionListener(owner.currentTable.getSearchListener());
    di.help.removeCurrentActionListener(owner.reportAction);
    di.menu.removeCurrentActionListener(owner.saveAction != null ? owner.saveAction :
              owner.currentTable.getRefreshListener());
    di.print.removeCurrentActionListener(owner.printAction != null ? owner.printAction : 
                         owner.currentTable.getResetListener());
  }
}
