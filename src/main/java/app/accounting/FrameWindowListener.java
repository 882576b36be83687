/*
 * Tracks which application window is active and sets toolbar transparency to match, saves the
 * bounds when closing and releases resources once closed.
 */
package app.accounting;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;

class FrameWindowListener extends WindowAdapter {

	final ApplicationWindow frame;

	FrameWindowListener( ApplicationWindow mainWindow2) {
		frame = mainWindow2;
		}

	@Override
	public void windowActivated( WindowEvent e) {

		// Stored weakly, so the static current-window slot does not keep a closed window
		// reachable.
		ApplicationWindow.currentWindow = new WeakReference<>( frame);
		frame.toolBar.setTransparent( true);
		}

	@Override
	public void windowDeactivated( WindowEvent e) {
		frame.toolBar.setTransparent( false);
		}

	@Override
	public void windowClosing( WindowEvent e) {
		// Bounds are saved on closing, before windowClosed releases the resources.
		frame.saveBounds();
		}

	@Override
	public void windowClosed( WindowEvent e) {
		frame.releaseResources();
		}

	} // FrameWindowListener
