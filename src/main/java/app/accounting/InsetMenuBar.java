/*
 * Menu bar whose left inset is at least 6 pixels, except on macOS under a look and feel that is
 * not cross-platform; for example, a left inset of 2 becomes 6.
 */
package app.accounting;

import java.awt.Insets;

import javax.swing.JMenuBar;

import lib.util.Diagnostics;

class InsetMenuBar extends JMenuBar {
	
	final MainFrame frame;
	
	InsetMenuBar(MainFrame frame) {
		this.frame = frame;
	}

	@Override
    public Insets getInsets() {
        Insets insets= super.getInsets();
        if (!Diagnostics.isMacOs || SwingStyle.isCrossPlatformLookAndFeel()) {
            insets= new Insets(insets.top, Math.max(insets.left, 6), insets.bottom, insets.right);
        }
        return insets;
    }
}
