package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class CancelAction2 extends AbstractAction {

	final DocumentForm form;

	CancelAction2(DocumentForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Escape goes through the window's own cancel; DocumentForm.isAllowed() then stops the
		// transfer.
		form.getWindow().cancel();
	}

}
