/*
 * On a press, records the window position and the pointer's screen position, and clears them on
 * release; a double click toggles the window between maximized and normal.
 */
package app.accounting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

class FrameMouseListener extends MouseAdapter {

	final ApplicationWindow frame;

	FrameMouseListener( ApplicationWindow mainWindow2) {
		frame = mainWindow2;
		}

	@Override
	public void mousePressed( MouseEvent e) {
		frame.cascadeX = frame.getX();
		frame.cascadeY = frame.getY();
		// cascadeWidth and cascadeHeight store the pointer's screen x and y at the press, not a
		// size.
		frame.cascadeWidth = e.getXOnScreen();
		frame.cascadeHeight = e.getYOnScreen();
		}

	@Override
	public void mouseReleased( MouseEvent e) {
		frame.cascadeX = frame.cascadeY = frame.cascadeWidth
			= frame.cascadeHeight = 0;
		}

	@Override
	public void mouseClicked( MouseEvent e) {

		if (e.getClickCount() != 2) return;

		// Any state other than exactly NORMAL goes back to NORMAL.
		if (frame.getExtendedState() == JFrame.NORMAL) {
			frame.setExtendedState( JFrame.MAXIMIZED_BOTH);
			}
		else {
			frame.setExtendedState( JFrame.NORMAL);
			}
		}

	} // FrameMouseListener
