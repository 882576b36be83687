package app.accounting;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class FrameDragListener extends MouseMotionAdapter {

	final ApplicationWindow frame;

	FrameDragListener( ApplicationWindow mainWindow2) {
		frame = mainWindow2;
		}

	@Override
	public void mouseDragged( MouseEvent e) {

		// Maximized frames are not dragged.
		if ((frame.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) != 0) return;

		// On the toolbar, a press within the frame's top inset does not drag.
		if (e.getSource() == frame.toolBar && frame.cascadeHeight -
				frame.cascadeY < frame.getInsets().top) return;

		// New location is the start origin plus the pointer movement since the press.
		frame.setLocation( frame.cascadeX + e.getXOnScreen() -
			frame.cascadeWidth, frame.cascadeY + e.getYOnScreen() -
				frame.cascadeHeight);
		}

	} // FrameDragListener
