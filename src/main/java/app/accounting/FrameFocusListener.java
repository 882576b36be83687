package app.accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Attaches the form's listeners to the shared toolbar on activation and detaches them on
 * deactivation, so only the focused form answers its buttons.
 */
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
		NavigationToolBar2 toolBar= dialog.getToolBar();
		toolBar.save.setToolTipText(
			PreferencesDialog.withSaveKeyHint(((FormDialog) dialog).acceptText));
		toolBar.save.setIcon(((FormDialog) dialog).acceptIcon);
		// Listeners may be null when an action is turned off; the toolbar pairs add and remove
		// with the same objects, so a listener replaced while active stays attached.
		toolBar.save.addAction(((FormDialog) dialog).okListener);
		toolBar.clear.addAction(((FormDialog) dialog).clearListener);
		toolBar.delete.addAction(((FormDialog) dialog).insertListener);
		toolBar.undo.addAction(((FormDialog) dialog).calculateListener);
		toolBar.menu.addAction(((FormDialog) dialog).deleteListener);
		toolBar.print.addAction(((FormDialog) dialog).saveListener);
		toolBar.help.addAction(((FormDialog) dialog).searchListener);
	}
	
	@Override
	public void internalFrameDeactivated(InternalFrameEvent event)
	{
		NavigationToolBar2 toolBar= dialog.getToolBar();
		toolBar.save.removeAction(((FormDialog) dialog).okListener);
		toolBar.clear.removeAction(((FormDialog) dialog).clearListener);
		toolBar.delete.removeAction(((FormDialog) dialog).insertListener);
		toolBar.undo.removeAction(((FormDialog) dialog).calculateListener);
		toolBar.menu.removeAction(((FormDialog) dialog).deleteListener);
		toolBar.print.removeAction(((FormDialog) dialog).saveListener);
		toolBar.help.removeAction(((FormDialog) dialog).searchListener);
	}
}
