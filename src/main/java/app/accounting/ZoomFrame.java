/*
 * Internal frame that previews paginated output. It shows one page from a PageCache, plus the
 * matching page of an optional second source, in a ZoomPanel, with first, previous, next, last,
 * zoom and page-search actions. Navigation sets currentPage and calls execute, which loads the
 * pages into the panel and then runs createRestorer to refresh the panel and retitle the frame as
 * title : current / total. zoomFit is the fit mode that ZoomDialog and ZoomResizeListener share
 * with this frame. ready is true until the first page is shown, and from then on resizes refit the
 * zoom.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

public class ZoomFrame extends DesktopFrame {
    private String title;
    String savedZoomTooltip;
    String savedSearchTooltip;
    private PageCache pageCache;
    private PageSource secondaryPages;
    ZoomPanel renderPanel;
    /**
     * This is 1-based. It stays 0 until a page has been shown, which restore uses to show page 1.
     */
    private int currentPage = 0;
    /**
     * This is true until the first createRestorer run. ZoomResizeListener reads it to decide
     * whether resizes refit the zoom.
     */
    volatile boolean ready = true;
    private ZoomDialog zoomDialog;
    private PageSearchDialog searchDialog;
    /**
     * TRUE fits the width, FALSE fits the height, and null keeps a fixed percentage. It starts as
     * fit width.
     */
    Boolean zoomFit;
    ToolBarButton firstButton;
    ToolBarButton previousButton;
    ToolBarButton nextButton;
    ToolBarButton lastButton;
    ToolBarButton zoomButton;
    ToolBarButton searchButton;
    ActionListener firstListener;
    ActionListener previousListener;
    ActionListener nextListener;
    ActionListener lastListener;
    ActionListener zoomListener;
    ActionListener searchListener;

    public ZoomFrame(String title, ToolBarButton firstButton, ToolBarButton previousButton, ToolBarButton nextButton, ToolBarButton lastButton, ToolBarButton zoomButton, ToolBarButton searchButton) {
        super(title);
        this.firstListener = this::goFirstPage;
        this.previousListener = this::goPreviousPage;
        this.nextListener = this::goNextPage;
        this.lastListener = this::goLastPage;
        this.zoomListener = this::showZoomDialog;
        this.searchListener = this::showSearchDialog;
        this.zoomFit = Boolean.TRUE;
        this.addComponentListener(new ZoomResizeListener(this));
        this.setSize(600, 400);
        this.setClosable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        this.setFrameIcon(IconRegistry.previewIcon);
        this.title = title;
        this.firstButton = firstButton;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.lastButton = lastButton;
        this.zoomButton = zoomButton;
        this.searchButton = searchButton;
        this.renderPanel = new ZoomPanel(new Dimension(1, 1));
        ((JComponent) this.getContentPane()).add(this.renderPanel);
        if (SwingStyle.isNativeMac()) {
            this.renderPanel.setBorder(new MatteBorder(1, 0, 0, 0, SwingStyle.shadeColor));
        }

        this.addInternalFrameListener(new ZoomFrameListener(this));
    }

    @Override
    public boolean mayClose() {
        this.dispose();
        return true;
    }

    public void setPages(PageCache pageCache, PageSource secondaryPages) {
        this.pageCache = pageCache;
        this.secondaryPages = secondaryPages;
    }

    private void createLayout() {
        if (this.pageCache != null) {
            StringBuilder text = new StringBuilder(this.title + "  :  ");
            // The total is the number of pages loaded so far. For example, the title reads "Report
            // :  3  /  12".
            text.append(this.currentPage + "  /  " + this.pageCache.getPageIndex());
            this.setTitle(text.toString());
            if (this.secondaryPages != null) {
                // Keeps the second source's page count in step with the cache.
                this.secondaryPages.setPageIndex(this.pageCache.getPageIndex());
            }

        }
    }

    private void execute() {
        try {
            InsetBox page = this.pageCache.pageAt(this.currentPage);
            InsetBox secondaryPage = null;
            if (this.secondaryPages != null) {
                secondaryPage = this.secondaryPages.pageAt(this.currentPage);
            }

            this.renderPanel.setPages(page, secondaryPage);
            // On the first display, the zoom and title update is queued on the event thread. On
            // later page changes it runs immediately.
            if (this.ready) {
                EventQueue.invokeLater(this::createRestorer);
            } else {
                this.createRestorer();
            }
        } catch (AssertionError | Exception e) {
            this.handleError(e);
        }

    }

    private void createRestorer() {
        // The fit zoom is computed only on the first display. Later page changes keep whatever
        // zoom is in effect.
        if (this.ready) {
            BigDecimal percent = this.computeZoomPercent(this.zoomFit);
            if (percent != null) {
                this.renderPanel.setZoom(percent.doubleValue() / 100.0);
            }
        }

        this.renderPanel.refresh();
        this.createLayout();
        this.ready = false;
    }

    private void goFirstPage(ActionEvent e) {
        // Nothing happens while no page has been loaded.
        if (this.pageCache != null && this.pageCache.getPageIndex() > 0) {
            this.currentPage = 1;
            this.execute();
        }
    }

    private void goPreviousPage(ActionEvent e) {
        if (this.pageCache != null && this.currentPage > 1) {
            --this.currentPage;
            this.execute();
        }
    }

    private void goNextPage(ActionEvent e) {
        // Moving forward is limited to the pages loaded so far.
        if (this.pageCache != null && this.currentPage < this.pageCache.getPageIndex()) {
            ++this.currentPage;
            this.execute();
        }
    }

    private void goLastPage(ActionEvent e) {
        if (this.pageCache != null) {
            int pageCount = this.pageCache.getPageIndex();
            if (pageCount > 0) {
                this.currentPage = pageCount;
                this.execute();
            }
        }
    }

    private void showZoomDialog(ActionEvent e) {
        if (this.zoomDialog == null) {
            this.zoomDialog = new ZoomDialog(this, SwingStyle.getParentFrame(this.zoomButton));
        }

        this.zoomDialog.showCentered();
    }

    private void showSearchDialog(ActionEvent e) {
        if (this.pageCache == null) {
            return;
        }
        int pageCount = this.pageCache.getPageIndex();
        // The dialog is not offered while there are no pages.
        if (pageCount == 0) {
            return;
        }

        if (this.searchDialog == null) {
            this.searchDialog = new PageSearchDialog(this, SwingStyle.getParentFrame(this.searchButton));
        }

        this.searchDialog.setPageNumber(this.currentPage);
        this.searchDialog.showCentered();
        if (this.searchDialog.init()) {
            this.currentPage = this.searchDialog.getPageNumber();
            // An out-of-range entry is clamped. For example, 0 becomes 1, and 99 with 12 pages
            // becomes 12.
            if (this.currentPage < 1) {
                this.currentPage = 1;
            } else if (this.currentPage > pageCount) {
                this.currentPage = pageCount;
            }

            this.execute();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (this.zoomDialog != null) {
            this.zoomDialog.dispose();
            this.zoomDialog = null;
        }

        if (this.searchDialog != null) {
            this.searchDialog.dispose();
            this.searchDialog = null;
        }

    }

    @Override
    public void restore() {
        super.restore();
        // The first restore with nothing shown opens page 1.
        if (this.currentPage == 0) {
            this.goFirstPage((ActionEvent) null);
        }

    }

    /**
     * Returns the view size as a percentage of the content size along the fit axis. It returns
     * null for a fixed-percentage mode. For example, a view width of 600 over a content width of
     * 800 gives 0.7500, then 75.00. A content size of 0 makes the division throw
     * ArithmeticException.
     */
    BigDecimal computeZoomPercent(Boolean fit) {
        if (fit == null) {
            return null;
        } else {
            BigDecimal actual;
            BigDecimal desired;
            if (fit) {
                actual = BigDecimal.valueOf(this.renderPanel.getViewWidth());
                desired = BigDecimal.valueOf(this.renderPanel.getContentWidth());
            } else {
                actual = BigDecimal.valueOf(this.renderPanel.getViewHeight());
                desired = BigDecimal.valueOf(this.renderPanel.getContentHeight());
            }

            // The ratio is rounded to 4 decimals before scaling, so the percentage ends up with 2
            // decimals.
            BigDecimal lastChange = actual.divide(desired, 4, RoundingMode.HALF_UP);
            lastChange = lastChange.multiply(BigDecimal.valueOf(100L));
            return lastChange.setScale(2, RoundingMode.HALF_UP);
        }
    }
}
