/*
 * Activates the data form when Enter is pressed on the component; for a TabbedPane, only while its
 * inner content is showing.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class EnterActionListener extends KeyAdapter
{
	final JComponent component, content;
	final DataForm form;
	EnterActionListener(DataForm owner, JComponent source, JComponent inner)
	{
		form= owner;
		component= source;
		content= inner;
	}
	@Override
	public void keyPressed(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.VK_ENTER &&
				(!(component instanceof TabbedPane) || content.isShowing()))
		{
			// Only a TabbedPane consumes the key, so other components still see Enter.
			if (component instanceof TabbedPane)
				event.consume();
			form.activate();
		}
	}
}
