/*
 * Removes a closed print dialog from its ReportTask's pending set; the task may then free its
 * cached pages once that set empties.
 */
package app.accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ExportFrameListener extends InternalFrameAdapter {
	final PrintDialog frame;
	final ReportTask owner;

	ExportFrameListener(ReportTask owner, PrintDialog frame) {
		this.owner = owner;
		this.frame = frame;
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		owner.unregisterTask(frame);
	}
}
