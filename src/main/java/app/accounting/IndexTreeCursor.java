/*
 * Reads and changes one IndexTree under the tree's locks. Inserts descend recursively to a leaf. A
 * split passes a separator key and a new page number back up through currentKey and pendingPage,
 * and a root split adds a level above a root page that stays fixed. Removes descend with a sibling
 * at each level and let the parent rebalance while the recursion unwinds. Lookups remember the
 * last leaf page and slot, so later calls near the same key can skip descending from the root.
 * After each call the cache is trimmed outside the lock.
 */
package app.accounting;

import java.io.IOException;

public final class IndexTreeCursor {
    private boolean closed;
    /**
     * Leaf page and slot of the last key found, used by findNodeFor. slot is also set to the
     * insertion point after a miss.
     */
    private int leafIndex, slot;
    private Key currentKey;
    /**
     * Nonzero only while a split is being passed upward: it names the new right page, and
     * currentKey then holds its separator.
     */
    private int pendingPage;
    /**
     * Inner node page and slot where the key being removed also appears as a separator, recorded
     * during the descent by findChildSlot.
     */
    private int pathPage, pathSlot;
    /**
     * First key left in the leaf after a removal, or the sibling's first key when the leaf
     * emptied. It replaces the separator at pathPage and pathSlot.
     */
    private Key pendingValue;
    private int resultIndex;
    final IndexTree tree;

    public IndexTreeCursor(IndexTree tree) {
        this.tree = tree;
    }

    public void insert(Key key) throws IOException {
        // Called before taking the lock, so a read-only file throws without the lock ever being
        // held.
        tree.markDirty();
        tree.writeLock.lock();
        try {
            assert !closed;
            // A key that is not frozen is copied, so later changes by the caller cannot alter the
            // key stored in the tree.
            currentKey = key.isFrozen() ? key : new Key(key);
            assert currentKey.getRowId() != 0;
            pendingPage = 0;
            insertInto(tree.rootNodePage, tree.rootNode);
            tree.changeCount++;
        } finally {
            tree.writeLock.unlock();
            tree.cache.trim();
        }
    }

    private void insertInto(int page, IndexTreeNode node) throws IOException {
        if (node.isLeaf()) {
            storeNode(page, node);
            return;
        }
        int i = node.childFor(currentKey);
        // childFor gives the child's page number, and the recursion handles the child before this
        // node looks at pendingPage.
        insertInto(i, tree.fetchPage(i));
        if (pendingPage == 0) {
            return;
        }
        // The child split, and this node has no room for the new separator. The node is split too,
        // and the new right page and separator move one level further up.
        if (node.isFull()) {
            int newPage = tree.file.allocate();
            IndexTreeNode right = new IndexTreeNode(tree.definition, tree.innerMax, false, 0);
            currentKey = node.splitLeaf(right, currentKey, pendingPage);
            pendingPage = newPage;
            tree.putPage(newPage, right);
            if (tree.rootNodePage == page) {
                // The root's page is fixed, so the old root's contents move to a new page that
                // splitNode returns. putPage below stores them there, because that page is no
                // longer rootNodePage.
                page = splitNode();
            }
        } else {
            node.insert(currentKey, pendingPage);
            pendingPage = 0;
        }
        tree.putPage(page, node);
    }

    private void storeNode(int page, IndexTreeNode node) throws IOException {
        if (node.isFull()) {
            pendingPage = tree.file.allocate();
            IndexTreeNode right = new IndexTreeNode(tree.definition, tree.leafMax, true, 0);
            // Splitting a full leaf gives a new right leaf on pendingPage. The returned separator
            // is passed up to the parent.
            currentKey = node.splitInternal(pendingPage, right, currentKey);
            tree.putPage(pendingPage, right);
            if (tree.rootNodePage == page) {
                page = splitNode();
            }
        } else {
            node.addKey(currentKey);
            pendingPage = 0;
        }
        tree.putPage(page, node);
    }

    /**
     * Grows the tree by one level. Example: a full root leaf splits into a right half on page P
     * with separator s. Then a page Q is allocated, the new root becomes [Q | s | P], and the old
     * left half is stored at Q. pendingPage is set to 0 so nothing is passed further up.
     */
    private int splitNode() throws IOException {
        int page = tree.file.allocate();
        tree.rootNode = new IndexTreeNode(tree.definition, tree.innerMax, false, 1);
        tree.rootNode.setKey(0, currentKey);
        tree.rootNode.setChild(0, page);
        tree.rootNode.setChild(1, pendingPage);
        pendingPage = 0;
        return page;
    }

    public int remove(Key key) throws IOException {
        tree.markDirty();
        tree.writeLock.lock();
        try {
            assert !closed;
            currentKey = key;
            resultIndex = 0;
            pathPage = 0;
            // The root has no parent, sibling or parent slot, so zeros and nulls stand in for
            // them.
            rebalance(0, null, 0, tree.rootNodePage, tree.rootNode, 0, null);
            tree.changeCount--;
            return resultIndex;
        } finally {
            tree.writeLock.unlock();
            tree.cache.trim();
        }
    }

    private void rebalance(int parentPage, IndexTreeNode parent, int parentSlot, int childPage, IndexTreeNode child, int siblingPage, IndexTreeNode sibling) throws IOException {
        boolean writeChild = false;
        if (child.isLeaf()) {
            // The leaf's removeKey result becomes the value remove returns.
            resultIndex = child.removeKey(currentKey);
            writeChild = true;
            if (!child.isEmpty()) {
                pendingValue = child.getKey(0);
            }
            else if (sibling != null) {
                pendingValue = sibling.getKey(0);
            }
        } else {
            int i = findChildSlot(childPage, child);
            // The sibling is the next child to the right, or the one to the left when i is the
            // last child. Example: with 2 keys there are children 0 to 2, so i = 2 pairs with 1
            // and i = 0 pairs with 1.
            int j = i < child.size() ? i + 1 : i - 1;
            int a = child.getChild(i);
            int b = child.getChild(j);
            rebalance(childPage, child, i, a, tree.fetchPage(a), b, tree.fetchPage(b));
        }
        boolean writeParent = false;
        if (parent != null) {
            // As the recursion unwinds, each parent is checked. Only the one recorded as pathPage
            // has its separator replaced.
            writeParent = replaceKey(parentPage, parent);
            // When parent.rebalance reports a change, the child, the sibling and the parent all
            // have to be written again.
            if (parent.rebalance(parentSlot, child, sibling)) {
                // Only the root may run out of keys. The child or sibling that still holds keys
                // becomes the in-memory root, both of their pages are freed, and the tree drops
                // one level.
                if (parent.isEmpty()) {
                    assert parentPage == tree.rootNodePage;
                    writeParent = false;
                    writeChild = false;
                    if (child.isEmpty()) {
                        assert !sibling.isEmpty();
                        tree.rootNode = sibling;
                    } else {
                        assert sibling.isEmpty();
                        tree.rootNode = child;
                    }
                    tree.freePage(childPage);
                    tree.freePage(siblingPage);
                } else {
                    writeChild = true;
                    writeParent = true;
                    tree.putPage(siblingPage, sibling);
                }
            }
        }
        if (writeChild) {
            tree.putPage(childPage, child);
        }
        if (writeParent) {
            tree.putPage(parentPage, parent);
        }
    }

    private boolean replaceKey(int page, IndexTreeNode node) {
        // Changes the separator only at the recorded page and only if a replacement key exists.
        // The assert checks that the slot still holds the removed key.
        boolean result = page == pathPage && pendingValue != null;
        if (result) {
            assert node.getKey(pathSlot).equals(currentKey);
            node.setKey(pathSlot, pendingValue);
        }
        return result;
    }

    /**
     * findIndex returns a slot on a hit and -(insertion point) - 1 on a miss. Example: separators
     * [10, 20] and key 15 give -2, so child 1. Key 20 is found at 1, so its position is recorded
     * and the search goes right to child 2, where that key lives.
     */
    private int findChildSlot(int page, IndexTreeNode node) {
        int i = node.findIndex(currentKey);
        if (i < 0) {
            return -i - 1;
        }
        pathPage = page;
        pathSlot = i;
        return i + 1;
    }

    private IndexTreeNode findNodeFor(Key key) {
        // Shortcut using the last position. It returns null if that page is not in the cache, is
        // no longer a leaf, or does not hold the key, and callers then descend from the root. On a
        // miss in the leaf, slot is set to the insertion point.
        IndexTreeNode node = (IndexTreeNode) tree.cache.get(leafIndex);
        if (node == null || !node.isLeaf()) {
            return null;
        }
        if (slot >= 0 && slot < node.size() && node.getKey(slot).equals(key)) {
            return node;
        }
        int i = node.findIndex(key);
        if (i < 0) {
            slot = -1 - i;
            return null;
        }
        slot = i;
        return node;
    }

    private int positionKey(int leaf, IndexTreeNode node, Key key) {
        assert node.isLeaf();
        leafIndex = leaf;
        int i = node.findIndex(key);
        if (i < 0) {
            slot = -1 - i;
            return 0;
        }
        slot = i;
        // Returns the row id on a hit and 0 on a miss. This is consistent with insert's
        // requirement that row ids are never 0.
        return node.getKey(i).getRowId();
    }

    private void setPosition(int leaf, int s) {
        leafIndex = leaf;
        slot = s;
    }

    public int indexOf(Key key) throws IOException {
        tree.readLock.lock();
        try {
            assert !closed;
            IndexTreeNode node = findNodeFor(key);
            if (node != null) {
                return node.getKey(slot).getRowId();
            }
            // The shortcut missed, so the search descends from the root to the leaf where the key
            // would be.
            node = tree.rootNode;
            int page = tree.rootNodePage;
            while (!node.isLeaf()) {
                page = node.childFor(key);
                node = tree.fetchPage(page);
            }
            return positionKey(page, node, key);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    public Key seek(Key key) throws IOException {
        tree.readLock.lock();
        try {
            assert !closed;
            IndexTreeNode node = findNodeFor(key);
            if (node != null) {
                return node.getKey(slot);
            }
            node = tree.rootNode;
            int page = tree.rootNodePage;
            while (!node.isLeaf()) {
                page = node.childFor(key);
                node = tree.fetchPage(page);
            }
            // Only an exact match is returned. On a miss the stored position is left as it was and
            // null comes back.
            int i = node.findIndex(key);
            if (i < 0) {
                return null;
            }
            setPosition(page, i);
            return node.getKey(i);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    public Key first() throws IOException {
        tree.readLock.lock();
        try {
            assert !closed;
            IndexTreeNode node = tree.rootNode;
            int page = tree.rootNodePage;
            while (!node.isLeaf()) {
                page = node.getChild(0);
                node = tree.fetchPage(page);
            }
            // Only reachable when the tree holds no keys, since the descent ends in the single
            // root leaf.
            if (node.isEmpty()) {
                return null;
            }
            setPosition(page, 0);
            return node.getKey(0);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    public Key last() throws IOException {
        tree.readLock.lock();
        try {
            assert !closed;
            IndexTreeNode node = tree.rootNode;
            int page = tree.rootNodePage;
            while (!node.isLeaf()) {
                page = node.getChild(node.size());
                node = tree.fetchPage(page);
            }
            if (node.isEmpty()) {
                return null;
            }
            setPosition(page, node.size() - 1);
            return node.getKey(slot);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    public Key nextAfter(Key key) throws IOException {
        tree.readLock.lock();
        try {
            assert !closed;
            return findNext(key);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    private Key findNext(Key key) throws IOException {
        IndexTreeNode node = findNodeFor(key);
        if (node != null) {
            // Fast path: the next slot in the same leaf. At the leaf's end, getLastChild gives the
            // next leaf's page, and 0 means there is none.
            slot += 1;
            if (slot < node.size()) {
                return node.getKey(slot);
            }
            int next = node.getLastChild();
            if (next == 0) {
                return null;
            }
            setPosition(next, 0);
            return tree.fetchPage(next).getKey(0);
        }
        node = tree.rootNode;
        int page = tree.rootNodePage;
        while (!node.isLeaf()) {
            page = node.childFor(key);
            node = tree.fetchPage(page);
        }
        if (node.isEmpty()) {
            return null;
        }
        int n = node.size();
        int i = node.findIndex(key);
        if (i < 0) {
            i = -1 - i;
        }
        // Example with leaf [5, 8, 12]: key 9 misses with insertion point 2, and 12 is greater, so
        // 12 is returned. Key 8 is found at 1, fails this test, and falls to i + 1, which gives
        // 12. Key 13 gives i = 3 = n, so the search follows the link to the next leaf.
        if (i < n && key.compareTo(node.getKey(i)) < 0) {
            setPosition(page, i);
            return node.getKey(i);
        }
        if (i + 1 < n) {
            i += 1;
            setPosition(page, i);
            return node.getKey(i);
        }
        int next = node.getLastChild();
        if (next == 0) {
            return null;
        }
        setPosition(next, 0);
        return tree.fetchPage(next).getKey(0);
    }

    public Key previousBefore(Key key) throws IOException {
        tree.readLock.lock();
        try {
            assert !closed;
            return findPrevious(key);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    private Key findPrevious(Key key) throws IOException {
        IndexTreeNode node = findNodeFor(key);
        if (node != null && slot > 0) {
            slot -= 1;
            return node.getKey(slot);
        }
        node = tree.rootNode;
        int page = tree.rootNodePage;
        while (!node.isLeaf()) {
            int i = node.findIndex(key);
            // Unlike childFor, a key equal to a separator takes the child to its left, where the
            // smaller keys are.
            page = node.getChild(i >= 0 ? i : -i - 1);
            node = tree.fetchPage(page);
        }
        if (node.isEmpty()) {
            return null;
        }
        int i = node.findIndex(key);
        if (i < 0) {
            i = -1 - i;
            // An insertion point past the last key is pulled back to the last slot, so
            // node.getKey(i) stays in range.
            if (i == node.size()) {
                i -= 1;
            }
        }
        // Example with leaf [5, 8, 12]: key 13 is clamped to slot 2, and 12 is smaller, so 12 is
        // returned. Key 9 gives slot 2, and 12 is not smaller, so the search steps back to 8. Key
        // 5 at slot 0 returns null.
        if (key.compareTo(node.getKey(i)) > 0) {
            setPosition(page, i);
            return node.getKey(i);
        }
        if (i > 0) {
            i -= 1;
            setPosition(page, i);
            return node.getKey(i);
        }
        return null;
    }

    public int getModCount() {
        tree.readLock.lock();
        try {
            return tree.changeCount;
        } finally {
            tree.readLock.unlock();
        }
    }

    public IndexDefinition getDefinition() {
        return tree.definition;
    }

    public void close() throws IOException {
        // Idempotent: release runs once per cursor no matter how often close is called.
        if (!closed) {
            closed = true;
            tree.release();
        }
    }

    public boolean isClosed() { return closed; }

    public Key seekNear(Key key, boolean upward) throws IOException {
        tree.readLock.lock();
        try {
            return findNear(key, upward);
        } finally {
            tree.readLock.unlock();
            tree.cache.trimStrong();
        }
    }

    private Key findNear(Key key, boolean upward) throws IOException {
        assert !closed;
        IndexTreeNode node = findNodeFor(key);
        if (node != null) {
            return node.getKey(slot);
        }
        node = tree.rootNode;
        int page = tree.rootNodePage;
        while (!node.isLeaf()) {
            page = node.childFor(key);
            node = tree.fetchPage(page);
        }
        if (node.isEmpty()) {
            return null;
        }
        int n = node.size();
        int i = node.findIndex(key);
        if (i >= 0) {
            setPosition(page, i);
            return node.getKey(i);
        }
        i = -1 - i;
        // On a miss, near is the first key greater than key, or the leaf's last key when key is
        // past them all. Only that last case can make cmp positive.
        Key near = i < n ? node.getKey(i) : node.getKey(n - 1);
        int cmp = key.compareTo(near);
        assert i < n || cmp > 0;
        // Example with leaf [5, 8, 12] and key 9: near is 12, so upward returns 12 and downward
        // steps back to 8. With key 13, near is 12, so downward returns 12 and upward moves to the
        // following key.
        if (cmp < 0) {
            if (!upward) {
                near = findPrevious(near);
            }
        } else {
            assert cmp > 0;
            if (upward) {
                near = findNext(near);
            }
        }
        return near;
    }
}
