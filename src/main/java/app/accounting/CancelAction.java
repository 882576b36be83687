/*
 * Swing action that asks the owning QueryDialog to close without setting its accepted flag.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction
{
	final QueryDialog owner;

	CancelAction(QueryDialog dialog) {
		owner = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		owner.requestClose();
	}
}
