/*
 * Refits the zoom when the frame is resized, but only after the first page display, when ready is
 * false. It recomputes the percentage for the current zoomFit mode and refreshes the panel. In
 * fixed-percentage mode the percentage is null, so the zoom is left unchanged.
 */
package app.accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;

class ZoomResizeListener extends ComponentAdapter {
    final ZoomFrame owner;

    ZoomResizeListener(ZoomFrame frame) {
        this.owner = frame;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if (!this.owner.ready) {
            BigDecimal percent = this.owner.computeZoomPercent(this.owner.zoomFit);
            if (percent != null) {
                this.owner.renderPanel.setZoom(percent.doubleValue() / 100.0);
                this.owner.renderPanel.refresh();
            }
        }

    }
}
