/*
 * Removes a closed PDF export frame from its ReportTask's pending set; the task may then free its
 * cached pages.
 */
package app.accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class DocumentFrameListener extends InternalFrameAdapter {
	final PdfExportFrame frame;
	final ReportTask owner;

	DocumentFrameListener(ReportTask owner, PdfExportFrame frame) {
		this.owner = owner;
		this.frame = frame;
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		owner.unregisterTask(frame);
	}
}
