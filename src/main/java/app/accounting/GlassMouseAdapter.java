/*
 * Mouse listener added to a frame's glass pane; it overrides no MouseAdapter method.
 */
package app.accounting;

import java.awt.event.MouseAdapter;

class GlassMouseAdapter extends MouseAdapter {

	final MainFrame frame;
	
	GlassMouseAdapter(MainFrame frame) {
		this.frame = frame;
	}
}
