/*
 * Holds one node of a B+ tree over int keys and int values that is loaded from and saved to an
 * IntBuffer. Leaves keep one value per key plus a link to the next leaf page; inner nodes keep one
 * more child than keys, and the child after key i holds keys greater than or equal to key i.
 * Inserts keep the keys sorted and reject duplicates, and the split methods move about half of a
 * node into a new node and return the key the parent must take.
 */
package app.accounting;

import java.nio.IntBuffer;

final class IntBTreeNode {
    private final boolean leaf;
    /**
     * Capacity is fixed at construction; size counts the slots in use.
     */
    private final int[] keys;
    private final int[] values;
    private int size;
    private int link;

    /**
     * Inner nodes get one extra slot for their last child.
     */
    private IntBTreeNode(int count, boolean isLeaf, int size) {
        leaf = isLeaf;
        this.size = size;
        keys = new int[count];
        values = new int[isLeaf ? count : count + 1];
    }

    /**
     * The stored layout is: size (negated for a leaf), the keys, then the values, and for a leaf
     * the next-leaf link; a stored 0 reads back as an empty leaf.
     */
    IntBTreeNode(int count, IntBuffer buffer) {
        buffer.rewind();
        int sizeOrLeaf = buffer.get();
        leaf = sizeOrLeaf <= 0;
        size = leaf ? -sizeOrLeaf : sizeOrLeaf;
        keys = new int[count];
        buffer.get(keys, 0, size);
        if (leaf) {
            values = new int[count];
            buffer.get(values, 0, size);
            link = buffer.get();
        } else {
            values = new int[count + 1];
            buffer.get(values, 0, size + 1);
        }
    }

    /**
     * Writes the layout read by the IntBuffer constructor, starting at position 0.
     */
    void writeTo(IntBuffer buffer) {
        buffer.position(0);
        buffer.put(leaf ? -size : size);
        buffer.put(keys, 0, size);
        if (leaf) {
            buffer.put(values, 0, size);
            buffer.put(link);
        } else {
            buffer.put(values, 0, size + 1);
        }
    }

    final boolean isFull() {
        return size == keys.length;
    }

    final boolean isEmpty() {
        return size == 0;
    }

    final boolean isLeaf() {
        return leaf;
    }

    /**
     * The new value becomes the child to the right of the new key, so values shift from one slot
     * past the key index.
     */
    final void insertInner(int key, int value) {
        assert !leaf;
        // A miss in find gives -1 - insertionPoint, so this recovers the insertion point; a hit
        // gives a negative index, which is reported as a duplicate.
        int index = -1 - find(key);
        int next = index + 1;
        if (index < size) {
            if (index < 0) {
                throw new DuplicateKeyException();
            }
            int after = index + 2;
            int nb = size - index;
            System.arraycopy(keys, index, keys, next, nb);
            System.arraycopy(values, next, values, after, nb);
        }
        keys[index] = key;
        values[next] = value;
        size++;
        checkInvariants();
    }

    /**
     * Keys and values share indices in a leaf, so both shift from the same slot.
     */
    final void insertLeaf(int key, int value) {
        assert leaf;
        int index = -1 - find(key);
        if (index < size) {
            if (index < 0) {
                throw new DuplicateKeyException();
            }
            int next = index + 1;
            int nb = size - index;
            System.arraycopy(keys, index, keys, next, nb);
            System.arraycopy(values, index, values, next, nb);
        }
        keys[index] = key;
        values[index] = value;
        size++;
        checkInvariants();
    }

    /**
     * Splits a leaf while inserting one entry: the upper part goes to newNode, newNode takes over
     * this node's link and this node links to newNodePage. The returned separator is newNode's
     * first key, which stays in the leaf.
     */
    final int splitAndLink(int newNodePage, IntBTreeNode newNode, int keyToInsert,
                           int newPageToInsert) {
        assert leaf;
        // With keys 10,20,30,40, inserting 25 gives center 2 and index 2, so this keeps 10,20,
        // newNode gets 25,30,40 and 25 is returned; inserting 15 keeps 10,15,20 and moves 30,40,
        // returning 30.
        int center = size / 2;
        int index = -1 - find(keyToInsert);
        if (index < center) {
            if (index < 0) {
                throw new DuplicateKeyException();
            }
            newNode.size = size - center;
            System.arraycopy(keys, center, newNode.keys, 0, newNode.size);
            System.arraycopy(values, center, newNode.values, 0, newNode.size);
            int nb = center - index;
            int after = index + 1;
            System.arraycopy(keys, index, keys, after, nb);
            System.arraycopy(values, index, values, after, nb);
            keys[index] = keyToInsert;
            values[index] = newPageToInsert;
            size = center + 1;
        } else if (index > center) {
            int keyIndex = index - center;
            int dataIndex = keyIndex + 1;
            int nb = size - index;
            System.arraycopy(keys, center, newNode.keys, 0, keyIndex);
            System.arraycopy(values, center, newNode.values, 0, keyIndex);
            System.arraycopy(keys, index, newNode.keys, dataIndex, nb);
            System.arraycopy(values, index, newNode.values, dataIndex, nb);
            newNode.keys[keyIndex] = keyToInsert;
            newNode.values[keyIndex] = newPageToInsert;
            newNode.size = size - center + 1;
            size = center;
        } else {
            assert center == index;
            newNode.size = size - center;
            System.arraycopy(keys, center, newNode.keys, 1, newNode.size);
            System.arraycopy(values, center, newNode.values, 1, newNode.size);
            newNode.keys[0] = keyToInsert;
            newNode.values[0] = newPageToInsert;
            size = center;
            newNode.size++;
        }
        newNode.link = link;
        link = newNodePage;
        checkInvariants();
        newNode.checkInvariants();
        assert keys[size - 1] < newNode.keys[0];
        return newNode.keys[0];
    }

    final int getKey(int index) {
        assert index < size;
        return keys[index];
    }

    /**
     * Binary search over the used keys; it returns the index of a match or -1 - insertionPoint, so
     * keys 10,20,30 give 1 for 20 and -3 for 25.
     */
    final int find(int key) {
        int low, high;
        low = 0;
        high = size - 1;
        while (low <= high) {
            int current = (low + high) >> 1;
            int currentKey = keys[current];
            if (currentKey < key) {
                low = current + 1;
            } else if (currentKey > key) {
                high = current - 1;
            } else {
                return current;
            }
        }
        return -1 - low;
    }

    final int getValueFor(int key) {
        // Nótese que "find" localiza exactamente coincidencias, por lo que
        // debe averiguarse la posición siguiente a la incidencia para obtener
        // el valor del subárbol central
        int index = find(key);
        // With keys 10,20, key 20 matches index 1 and selects child 2, and key 15 gives -2 and
        // selects child 1.
        return getValueAt((index >= 0) ? index + 1 : -index - 1);
    }

    final int getSize() {
        return size;
    }

    final void setValueAt(int index, int value) {
        assert index <= size;
        values[index] = value;
    }

    final int getValueAt(int index) {
        assert index <= size;
        return values[index];
    }

    final void setKey(int index, int key) {
        assert index < size;
        keys[index] = key;
    }

    /**
     * Splits a full inner node while inserting a key and its right child. Unlike in a leaf, the
     * returned key moves up to the parent and stays in neither node.
     */
    final int split(IntBTreeNode newNode, int keyToInsert, int valueToInsert) {
        assert !leaf;
        int pushUp;
        int center;
        center = size / 2;
        // With keys 10,20,30,40 and children c0..c4, inserting 15 pushes up 20 and leaves 10,15
        // with c0,c1,X here and 30,40 with c2,c3,c4 in newNode.
        int index = -1 - find(keyToInsert);
        if (index < center) {
            if (index < 0) {
                throw new DuplicateKeyException();
            }
            pushUp = keys[center - 1];
            newNode.size = size - center;
            System.arraycopy(keys, center, newNode.keys, 0, newNode.size);
            System.arraycopy(values, center, newNode.values, 0, newNode.size + 1);
            int next = index + 1;
            int nb = center - index - 1;
            if (nb > 0) {
                System.arraycopy(keys, index, keys, next, nb);
                System.arraycopy(values, next, values, next + 1, nb);
            }
            size = center;
            keys[index] = keyToInsert;
            values[next] = valueToInsert;
        } else if (index > center) {
            // Inserting 35 pushes up 30; this keeps 10,20 with c0,c1,c2 and newNode gets 35,40
            // with c3,X,c4.
            pushUp = keys[center];
            int pendingSize = index - center;
            int after = pendingSize - 1;
            int next = center + 1;
            if (after > 0) {
                System.arraycopy(keys, next, newNode.keys, 0, after);
            }
            System.arraycopy(values, next, newNode.values, 0, pendingSize);
            newNode.size = size - center;
            newNode.keys[after] = keyToInsert;
            newNode.values[pendingSize] = valueToInsert;
            int nb2 = newNode.size - pendingSize;
            size = center;
            if (nb2 > 0) {
                System.arraycopy(keys, index, newNode.keys, pendingSize, nb2);
                System.arraycopy(values, index + 1, newNode.values, after + 2, nb2);
            }
        } else {
            assert center == index;
            // Inserting 25 pushes 25 itself up; its child X becomes newNode's first child, ahead
            // of c3 and c4 under keys 30,40.
            pushUp = keyToInsert;
            newNode.size = size - center;
            System.arraycopy(keys, center, newNode.keys, 0, newNode.size);
            System.arraycopy(values, center + 1, newNode.values, 1, newNode.size);
            newNode.values[0] = valueToInsert;
            size = center;
        }
        checkInvariants();
        newNode.checkInvariants();
        checkSplit(newNode);
        assert pushUp < newNode.keys[0];
        assert pushUp > keys[size - 1];
        return pushUp;
    }

    final int getLink() {
        return link;
    }

    private void checkInvariants() {
    }

    private void checkSplit(IntBTreeNode node2) {
    }

    /**
     * Prints 'L' for a leaf or 'i' for an inner node, each key·value pair, then the leaf link or
     * the last child.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(leaf ? 'L' : 'i');
        for (int i = 0; i < size; i++) {
            builder.append("_" + keys[i] + "·" + values[i]);
        }
        builder.append("_");
        builder.append(leaf ? link : values[size]);
        builder.append('.');
        return builder.toString();
    }
}
