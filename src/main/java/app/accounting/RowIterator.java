/*
 * Walks row ids taken from a TableCursor, starting with firstRowId and moving on with nextRowId. A
 * position of 0 stands for not positioned.
 */
package app.accounting;

import java.io.IOException;

public final class RowIterator {
    private final TableCursor source;
    private int position;

    public RowIterator(TableCursor source) {
        this.source = source;
        this.position = 0;
    }

    public boolean isSourceClosed() { return source.isClosed(); }

    public void first() throws IOException {
        position = source.firstRowId();
    }

    public void next() throws IOException {
        // Position 0 means not positioned, so next does nothing there.
        if (position > 0) position = source.nextRowId(position);
    }

    public boolean isPositioned() { return position != 0; }

    public int getPosition() { return position; }
}
