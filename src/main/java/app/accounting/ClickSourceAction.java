/*
 * Shared stateless action that clicks whichever JButton fired the event, so one instance can be
 * bound in the action maps of many buttons.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

public final class ClickSourceAction extends AbstractAction {

	private ClickSourceAction() {
	}

	/**
	 * The event source must be a JButton; any other source fails the cast.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		((JButton) event.getSource()).doClick();
	}

	private final static Action instance = new ClickSourceAction();

	public static Action getInstance() {
		return instance;
	}

}
