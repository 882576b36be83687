/*
 * Menu item, labelled with a desktop frame's short title and icon, that restores that frame when
 * chosen.
 */
package app.accounting;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JMenuItem;

class FrameMenuItem extends JMenuItem {

	FrameMenuItem( DesktopFrame desktopFrame) {

		// The frame is held weakly; if it is gone, a click only hides the menu.
		WeakReference ref = new WeakReference( desktopFrame);
		setText( ApplicationWindow.shortTitle( desktopFrame));
		setIcon( desktopFrame.getFrameIcon());
		addActionListener( (ActionEvent e) -> {

			getParent().setVisible( false);
			DesktopFrame frame = (DesktopFrame)ref.get();

			if (frame != null) {
				frame.restore();
				}
			} );
		}

	} // FrameMenuItem
