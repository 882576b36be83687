/*
 * Key listener for the login password field: Enter clicks the dialog's accept button, running its
 * validation.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LoginKeyAdapter extends KeyAdapter
{
	final LoginDialog owner;

	LoginKeyAdapter(LoginDialog dialog) {
		owner = dialog;
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.acceptButton.doClick();
		}
	}
}
