package app.accounting;

import java.io.IOException;

/**
 * Moves through an IndexTreeCursor in one fixed direction. When forward is false, first and last
 * swap, next steps to the previous key, and seekNear flips its upward flag, so callers write the
 * same loop for either order. A null current key means no position, which is also the state once a
 * seek or step finds nothing.
 */
public final class TreeIterator {
    private final IndexTreeCursor cursor;
    private final boolean forward;
    private Key current;

    public TreeIterator(IndexTreeCursor cursor, boolean forward) {
        this.cursor = cursor;
        this.forward = forward;
        current = null;
    }

    public boolean isClosed() { return cursor.isClosed(); }

    public Key newKey() {
        return new Key(cursor.getDefinition());
    }

    public void seek(Key key) throws IOException {
        current = cursor.seek(key);
    }

    public void seekNear(Key key, boolean upward) throws IOException {
        // Going backward, "upward" in the iterator's order is downward in key order, so the flag
        // is inverted.
        current = forward ? cursor.seekNear(key, upward) : cursor.seekNear(key, !upward);
    }

    public void first() throws IOException {
        current = forward ? cursor.first() : cursor.last();
    }

    public void last() throws IOException {
        current = forward ? cursor.last() : cursor.first();
    }

    public void next() throws IOException {
        // Each step starts from the current key, so the cursor can use its remembered leaf and
        // slot when that key is still there.
        current = forward ? cursor.nextAfter(current) : cursor.previousBefore(current);
    }

    public Key getCurrent() { return current; }

    public boolean hasCurrent() { return current != null; }

    public boolean isPositioned() { return current != null; }
}
