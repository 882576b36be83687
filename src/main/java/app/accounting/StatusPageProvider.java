/*
 * Passes bounds and page requests through to another PageSource. While the owning export frame has
 * a writer, each non-null page updates the frame's status label with that page's index, at most
 * once every 500 ms. Null pages and exceptions from the wrapped source pass through unchanged.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.SQLException;

class StatusPageProvider extends PageSource {
    private PageSource pages;
    private long lastStatusUpdate;
    final PdfExportFrame owner;

    StatusPageProvider(PdfExportFrame frame, PageSource source) {
        super((Rectangle) null);
        this.lastStatusUpdate = 0L;
        this.owner = frame;
        this.pages = source;
    }

    @Override
    public Rectangle getBounds() {
        return this.pages.getBounds();
    }

    @Override
    public InsetBox pageAt(int pageIndex) throws SQLException {
        InsetBox page = this.pages.pageAt(pageIndex);
        long now = System.currentTimeMillis();
        if (page != null) {
            if (this.owner.writer != null) {
                // lastStatusUpdate starts at 0, so the first page returned during writing always
                // updates the label.
                if (now - this.lastStatusUpdate > 500L) {
                    this.owner.statusLabel.setText("Página:  " + pageIndex);
                    this.lastStatusUpdate = now;
                }
            }
        }

        return page;
    }
}
