/*
 * Key listener added to a frame's glass pane; it overrides no KeyAdapter method.
 */
package app.accounting;

import java.awt.event.KeyAdapter;

class GlassKeyAdapter extends KeyAdapter {

	final MainFrame frame;

	GlassKeyAdapter(MainFrame frame) {
		this.frame = frame;
	}
}
