/*
 * On each resize, works out the toolbar's top padding from the window state and platform, and
 * replaces its border only when that padding differs.
 */
package app.accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;

class FrameResizeListener extends ComponentAdapter {

	final ApplicationWindow frame;

	FrameResizeListener( ApplicationWindow mainWindow2) {
		frame = mainWindow2;
		}

	@Override
	public void componentResized( ComponentEvent evt) {

		int padding;

		// Example: with topInset 22, padding is 21 on macOS 10.16 or later and 24 elsewhere, while
		// a maximized window whose toolbar sits at y 0 gets 6.
		if (frame.toolBar.getY() == 0 && frame.isFrameMaximized()) {
			padding = 6;
			}
		else if (Diagnostics.isMacOs1016OrLater) {
			padding = frame.topInset - 1 ;
			}
		else {
			padding = frame.topInset + 2;
			}

		if (padding != frame.toolBar.getInsets().top) {
			frame.toolBar.setBorder( new EmptyBorder( padding, 15, 6, 0));
			}
		}

	} // FrameResizeListener
