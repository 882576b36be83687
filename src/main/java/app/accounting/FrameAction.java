/*
 * Swing action that asks the given application window to close through requestClose.
 */
package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FrameAction extends AbstractAction {

	final ApplicationWindow frame;

	FrameAction( ApplicationWindow mainWindow2) {
		frame = mainWindow2;
		}

	@Override
	public void actionPerformed( ActionEvent e) {
		frame.requestClose();
		}

	} // FrameAction
