/*
 * Key listener for ChoiceDialog radio buttons: Enter selects the focused button and confirms the
 * dialog with it.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JRadioButton;

class EnterKeySelector extends KeyAdapter
{
	final ChoiceDialog dialog;


	EnterKeySelector(ChoiceDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void keyPressed(KeyEvent evt)
	{
		if (evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			((JRadioButton) evt.getSource()).setSelected(true);
			dialog.confirm();
		}
	}
}
