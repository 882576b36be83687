package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class DocumentFormCancelAction extends AbstractAction {

	/**
	 * The window is fetched from the form at each key press, not kept here.
	 */
	final DocumentForm form;

	DocumentFormCancelAction(DocumentForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Escape asks the window to close; FormFrame's close check calls DocumentForm.isAllowed(), which
		// stops the transfer.
		form.getWindow().doDefaultCloseAction();
	}

}
