/*
 * Lends the shared toolbar to the active dialog. On activation it sets the save button's tooltip
 * and icon from the dialog and points each button at one of the dialog's listeners. On
 * deactivation it removes those same listeners.
 */
package app.accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class FrameFocusListener extends InternalFrameAdapter
{
	final FormDialog dialog;
	
	FrameFocusListener(FormDialog owner)
	{
		dialog= owner;
	}
	
	@Override
	public void internalFrameActivated(InternalFrameEvent event)
	{
		MainToolBar toolBar= dialog.getToolBar();
		toolBar.save.setToolTipText(
			PreferencesDialog.withSaveKeyHint(dialog.acceptText));
		toolBar.save.setIcon(dialog.acceptIcon);
		toolBar.save.setActionListener(dialog.okListener);
		toolBar.clear.setActionListener(dialog.clearListener);
		// Button and listener pairs: delete gets insertListener, undo gets calculateListener, menu
		// gets deleteListener, and print gets saveListener.
		toolBar.delete.setActionListener(dialog.insertListener);
		toolBar.undo.setActionListener(dialog.calculateListener);
		toolBar.menu.setActionListener(dialog.deleteListener);
		toolBar.print.setActionListener(dialog.saveListener);
		toolBar.help.setActionListener(dialog.helpListener);
	}
	
	@Override
	public void internalFrameDeactivated(InternalFrameEvent event)
	{
		MainToolBar toolBar= dialog.getToolBar();
		// Each removal must name the same listener that internalFrameActivated set on that button.
		toolBar.save.removeCurrentActionListener(dialog.okListener);
		toolBar.clear.removeCurrentActionListener(dialog.clearListener);
		toolBar.delete.removeCurrentActionListener(dialog.insertListener);
		toolBar.undo.removeCurrentActionListener(dialog.calculateListener);
		toolBar.menu.removeCurrentActionListener(dialog.deleteListener);
		toolBar.print.removeCurrentActionListener(dialog.saveListener);
		toolBar.help.removeCurrentActionListener(dialog.helpListener);
	}
}
