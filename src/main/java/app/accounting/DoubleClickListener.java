/*
 * Activates the data form on a double click of an enabled component; for a TabbedPane, only while
 * its inner content is showing.
 */
package app.accounting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class DoubleClickListener extends MouseAdapter
{
	final JComponent component, content;
	final DataForm form;
	
	DoubleClickListener(DataForm owner, JComponent source, JComponent inner)
	{
		form= owner;
		component= source;
		content= inner;
	}
	
	@Override
	public void mouseClicked(MouseEvent event)
	{
		if (event.getClickCount() == 2 && component.isEnabled()
			&& (!(component instanceof TabbedPane) || content.isShowing()))
			form.activate();
	}
}
