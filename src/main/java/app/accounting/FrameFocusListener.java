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
		MainToolBar toolBar= dialog.getToolBar();
		toolBar.save.setToolTipText(
			PreferencesDialog.withSaveKeyHint(((FormDialog) dialog).acceptText));
		toolBar.save.setIcon(((FormDialog) dialog).acceptIcon);
		// Listeners may be null when an action is turned off; the toolbar pairs add and remove
		// with the same objects, so a listener replaced while active stays attached.
		toolBar.save.setActionListener(((FormDialog) dialog).okListener);
		toolBar.clear.setActionListener(((FormDialog) dialog).clearListener);
		toolBar.delete.setActionListener(((FormDialog) dialog).insertListener);
		toolBar.undo.setActionListener(((FormDialog) dialog).calculateListener);
		toolBar.menu.setActionListener(((FormDialog) dialog).deleteListener);
		toolBar.print.setActionListener(((FormDialog) dialog).saveListener);
		toolBar.help.setActionListener(((FormDialog) dialog).searchListener);
	}
	
	@Override
	public void internalFrameDeactivated(InternalFrameEvent event)
	{
		MainToolBar toolBar= dialog.getToolBar();
		toolBar.save.removeCurrentActionListener(((FormDialog) dialog).okListener);
		toolBar.clear.removeCurrentActionListener(((FormDialog) dialog).clearListener);
		toolBar.delete.removeCurrentActionListener(((FormDialog) dialog).insertListener);
		toolBar.undo.removeCurrentActionListener(((FormDialog) dialog).calculateListener);
		toolBar.menu.removeCurrentActionListener(((FormDialog) dialog).deleteListener);
		toolBar.print.removeCurrentActionListener(((FormDialog) dialog).saveListener);
		toolBar.help.removeCurrentActionListener(((FormDialog) dialog).searchListener);
	}
}
