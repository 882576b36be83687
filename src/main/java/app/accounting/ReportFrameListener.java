/*
 * Keeps the shared main toolbar bound to whichever report preview frame is active, and copies that
 * frame's bounds into the ReportJob on every focus change and on closing. Activation installs this
 * preview's save and print handlers, plus the signing handler when the job's hasWindow flag is
 * set. Deactivation removes exactly those handlers, so a preview drives the toolbar only while it
 * is focused. Closing also unregisters the preview from its ReportTask.
 */
package app.accounting;

import java.awt.EventQueue;
import java.awt.event.ActionListener;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ReportFrameListener extends InternalFrameAdapter {
	final MainToolBar panel;
	final ReportTask owner;
	final ReportJob config;

	final ActionListener saveListener;
	final ActionListener signedSaveListener;
	final ActionListener printListener;

	ReportFrameListener(ReportTask owner, ReportJob config, MainToolBar panel, ActionListener saveListener,
			ActionListener printListener, ActionListener signedSaveListener) {
		this.owner = owner;
		this.config = config;
		this.panel = panel;
		this.saveListener = saveListener;
		this.signedSaveListener = signedSaveListener;
		this.printListener = printListener;
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
		// The saved bounds are what the next ReportTask for this job reads to place its preview.
		config.bounds = owner.previewFrame.getBounds();
		owner.unregisterTask(owner.previewFrame);
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		config.bounds = owner.previewFrame.getBounds();
		MainToolBar panel = this.panel;
		ActionListener showSaveDialog = saveListener;
		ActionListener showSignatureDialog = signedSaveListener;
		ActionListener printReport = printListener;
		// Button changes are queued on the event thread; the lambda uses the local copies made
		// above.
		EventQueue.invokeLater(() -> {
			panel.save.setIcon(IconRegistry.saveIcon);
			panel.save.setToolTipText(PreferencesDialog.withSaveKeyHint("Guardar PDF"));
			panel.save.setActionListener(showSaveDialog);
			panel.print.setActionListener(printReport);
			if (config.hasWindow) {
				panel.changePassword.setToolTipText(PreferencesDialog.withControlHint("Firmar PDF", "K"));
				panel.changePassword.setActionListener(showSignatureDialog);
			}
		});
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
		config.bounds = owner.previewFrame.getBounds();
		panel.save.removeCurrentActionListener(saveListener);
		panel.print.removeCurrentActionListener(printListener);
		if (config.hasWindow) {
			panel.changePassword.removeCurrentActionListener(signedSaveListener);
		}
	}
}
