/*
 * Reads every page from a PageSource once, through loadPages, into a DiskList, then serves those
 * pages by 1-based index. loadPages fetches pages 1, 2, and so on until the source returns null or
 * finished is set. After each add it sets the page count, so pages become visible while loading is
 * still going on. The finished flag is shared by loadPages and release, so the source is released
 * only once on either path, and both paths close the cache list. The bounds are always taken from
 * the wrapped source.
 */
package app.accounting;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.function.Consumer;

import lib.util.Closer;
import lib.util.Diagnostics;

public class PageCache extends PageSource {
    private final PageSource source;
    private final boolean showNoResults;
    private final DiskList cache;
    private boolean finished;

    public PageCache(PageSource source, boolean showNoResults) {
        // getBounds is overridden to delegate to the source, so no bounds are passed to the
        // superclass here.
        super((Rectangle) null);

        try {
            this.source = source;
            this.showNoResults = showNoResults;
            this.cache = new DiskList();
        } catch (IOException e) {
            // Failure to create the disk-backed list is rethrown unchecked, because the
            // constructor declares no checked exceptions.
            throw Diagnostics.toRuntimeException(e);
        }
    }

    @Override
    public Rectangle getBounds() {
        return this.source.getBounds();
    }

    @Override
    public void release() {
        DiskList list = this.cache;

        try {
            // Setting finished makes the loadPages loop stop at its next check. It also stops
            // loadPages from releasing the source a second time.
            if (!this.finished) {
                this.finished = true;
                this.source.release();
            }
        } catch (Throwable failure) {
            // If releasing the source fails, the cache list is still closed. Any close failure is
            // attached as suppressed before the original failure is rethrown.
            if (list != null) {
                try {
                    list.close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }

            throw failure;
        }

        if (list != null) {
            list.close();
        }

    }

    @Override
    public InsetBox pageAt(int pageIndex) {
        try {
            // The page index holds the number of cached pages, and indices are 1-based. With 3
            // pages cached, pageAt(3) reads list entry 2 and pageAt(4) returns null.
            if (pageIndex > this.getPageIndex()) {
                return null;
            } else {
                return (InsetBox) this.cache.get(pageIndex - 1);
            }
        } catch (IOException e) {
            // A read failure on the disk list prints the error and ends the process with status
            // -1. The return that follows only satisfies the compiler.
            Diagnostics.printError(e);
            Diagnostics.exitWith(-1);
            return null;
        }
    }

    public void loadPages(Consumer<String> status) {
        try {
            Closer out = new Closer(this.cache);
            Throwable failure = null;

            try {
                long lastStatusUpdate = System.currentTimeMillis();
                int number = 1;

                while (!this.finished) {
                    // The status is updated at most once every 500 ms and shows the number of the
                    // page about to be fetched.
                    if (System.currentTimeMillis() - lastStatusUpdate > 500L) {
                        status.accept("Página:  " + number);
                        lastStatusUpdate = System.currentTimeMillis();
                    }

                    InsetBox page = this.source.pageAt(number);
                    // The placeholder is built only when the first page is missing and
                    // showNoResults is set. It is a new page holding three blank lines and a
                    // centred notice.
                    if (page == null && number == 1 && this.showNoResults) {
                        page = this.newPage();
                        TextBlock tb = new TextBlock(page.getContentBounds(), FontStyle.NOTICE, HAlign.CENTER);
                        tb.addBlankLine();
                        tb.addBlankLine();
                        tb.addBlankLine();
                        tb.append("No se han obtenido resultados.");
                        page.addChild(tb);
                    }

                    // finished is checked again after the fetch, so a page obtained after release
                    // is not added.
                    if (page == null || this.finished) {
                        break;
                    }

                    this.cache.add(page);
                    // The count equals the list size. For example, after the second add, pageAt(2)
                    // becomes available.
                    this.setPageIndex(this.cache.size());
                    ++number;
                }

                // On a normal end, the final count is passed back to the source before it is
                // released. This is skipped if release already ran.
                if (!this.finished) {
                    this.source.setPageIndex(this.getPageIndex());
                    this.source.release();
                    this.finished = true;
                }

                out.release();
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                if (out != null) {
                    if (failure != null) {
                        try {
                            out.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                    } else {
                        out.close();
                    }
                }

            }

        } catch (AssertionError | Exception e) {
            // Any exception or assertion error from loading or closing is rethrown as a runtime
            // exception.
            throw Diagnostics.toRuntimeException(e);
        }
    }

    public boolean isFinished() {
        return this.finished;
    }
}
