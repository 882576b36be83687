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
      owner.createRestorer();
    } catch (AssertionError | Exception ex) {
      owner.handleError(ex);
    } finally {
      owner.showInDesktop();
    }
  }
  
  @Override
  public void internalFrameDeactivated(InternalFrameEvent e) {
    NavigationToolBar2 di = owner.getToolbar();
    di.spacer.setText(null);
    di.save.detach(owner.currentTable.getSaveListener());
    di.clear.detach(owner.currentTable.getNewListener());
    di.delete.detach(owner.currentTable.getDeleteListener());
    di.undo.detach(owner.currentTable.getUndoListener());
    di.changePassword.detach(owner.currentTable.getSearchListener());
    di.help.detach(owner.reportAction);
    di.menu.detach(owner.saveAction != null ? owner.saveAction :
              owner.currentTable.getRefreshListener());
    di.print.detach(owner.undoAction != null ? owner.undoAction : 
                         owner.currentTable.getResetListener());
  }
}
