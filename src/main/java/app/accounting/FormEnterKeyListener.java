/*
 * Handles Enter for one field of the list given to FormDialog.addKeyListeners. Focus moves to the
 * nearest enabled field before this one, or, when there is none, the toolbar save button is
 * clicked.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class FormEnterKeyListener extends KeyAdapter
{
	final JComponent components[], component;
	final FormDialog dialog;
	
	FormEnterKeyListener(FormDialog forms, JComponent cs[], JComponent c)
	{
		dialog= forms;
		components= cs;
		component= c;
	}
	
	@Override
	public void keyPressed(KeyEvent event)
	{
		JComponent previous= null;
		// Stops at this field, keeping the last enabled one before it; for [a, b disabled, c] on
		// c, previous is a.
		for (int a= 0; a < components.length; ++a)
		{
			JComponent item= components[a];
			if (item == component)
				break;
			if (item.isEnabled())
				previous= item;
		}
		// Only an unconsumed Enter with no modifier keys acts.
		if (!event.isConsumed() && event.getModifiersEx() == 0
			&& event.getKeyCode() == KeyEvent.VK_ENTER)
			if (previous != null)
			{
				SwingStyle.requestFocusSafely(previous);
			}
			else
			{
				event.consume();
				dialog.getToolBar().save.doClick();
			}
	}
}
