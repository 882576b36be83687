/*
 * Focus listener that selects a ChoiceDialog radio button when it gains focus, so moving focus
 * changes the choice without confirming it.
 */
package app.accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JRadioButton;

class FocusSelector extends FocusAdapter
{
	final ChoiceDialog dialog;


	FocusSelector(ChoiceDialog dialog)
	{
		this.dialog = dialog;
	}


	@Override
	public void focusGained(FocusEvent event)
	{
		((JRadioButton) event.getComponent()).setSelected(true);
	}
}
