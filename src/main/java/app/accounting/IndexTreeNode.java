/*
 * Holds one node of a B-tree index in memory: a sorted Key array plus either int child references
 * (internal nodes, one more than keys) or, for a leaf, a single lastChild int. The reading
 * constructor and write share one layout in which a non-positive key count marks a leaf. findIndex
 * is the binary search the other operations build on. insert and addKey place a key, removeKey
 * drops one, and the two split methods move part of the keys into a right node. rebalance is
 * called on a parent with two neighbouring children and merges them or shifts keys across.
 */
package app.accounting;

import java.io.IOException;

import lib.util.BitArray;

public final class IndexTreeNode {

    /**
     * Slots 0 to count-1 hold keys in compareKey order; the array length is the capacity that
     * isFull checks.
     */
    private final Key[] keys;
    /**
     * Null for a leaf, which is what isLeaf tests; otherwise size+1 entries, with child i lying
     * left of keys[i].
     */
    private final int[] children;
    private int count;
    /**
     * Read and written only for leaves, and passed on by splitInternal.
     */
    private int lastChild;

    public IndexTreeNode(IndexDefinition definition, int size, boolean isLeaf, int items) {
        this.keys = new Key[size];
        // count starts at items while the slots are still null, since setKey only accepts indexes
        // below count.
        this.count = items;
        this.children = isLeaf ? null : new int[size + 1];
    }

    public IndexTreeNode(IndexDefinition def, int maxLeafSize, int maxChildrenSize,
            DataReader in) throws IOException {
        // A non-positive stored count marks a leaf node
        this.count = in.readShort();
        final boolean isLeaf = this.count <= 0;
        int size = isLeaf ? maxLeafSize : maxChildrenSize;
        keys = new Key[size];
        if (isLeaf) {
            this.count = -this.count;
        }
        for (int i = 0; i < this.count; ++i) {
            keys[i] = new Key(def, in, isLeaf);
        }
        if (isLeaf) {
            this.children = null;
            lastChild = in.readInt();
        } else {
            children = new int[size + 1];
            // An internal node stores count+1 children after its keys.
            in.readInts(children, this.count + 1);
        }
    }

    public void write(DataWriter out) throws IOException {
        final boolean isLeaf = isLeaf();
        // A node with zero keys is written as 0, which the reading constructor treats as a leaf.
        out.writeShort(isLeaf ? -count : count);
        for (int i = 0; i < count; ++i) {
            keys[i].writeTo(out, isLeaf);
        }
        if (isLeaf) {
            out.writeInt(lastChild);
        } else {
            out.writeIntArray(children, count + 1);
        }
    }

    /**
     * Layout: 2 bytes of count. A leaf adds 4 bytes of lastChild and 4 bytes of rowId per key.
     * Otherwise each key adds a 4-byte child (plus a 4-byte rowId when isUnique is false)
     * and one extra child is reserved. Example: a 16-byte key in a leaf with avail 1000 gives 994
     * / 20 = 49, and 98 is returned.
     */
    public static int capacityFor(IndexDefinition index, int avail, boolean isLeaf) {
        int size = index.fieldCount();
        // Starts from the BitArray byte length for the field count, then adds each column's
        // maximum length.
        int keySize = BitArray.byteLength(size);
        for (int i = 0; i < size; ++i) {
            keySize += index.getColumnMaxLength(i);
        }
        int dataSize = avail - 2;
        if (isLeaf) {
            dataSize -= 4;
            keySize += 4;
        } else {
            if (!index.isUnique()) {
                keySize += 4;
            }
            keySize += 4;
            dataSize -= 4;
        }
        int itemCount = dataSize / keySize;
        return itemCount * 2;
    }

    public boolean isFull() {
        return this.count == keys.length;
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    public boolean isLeaf() {
        return this.children == null;
    }

    /**
     * Places key at its sorted position in an internal node, with page as the child to its right.
     * Example: keys [10, 20, 30] and 25: findIndex gives -3, so i = 2, then keys and children from
     * there shift one slot, keys[2] = 25 and children[3] = page. An equal key makes i negative,
     * which is below count, so DuplicateKeyException is thrown. The node must not be full.
     */
    public void insert(Key key, int page) {
        assert !isLeaf();
        int i = findIndex(key);
        i = -1 - i;
        int j = i + 1;
        if (i < count) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }
            int k = i + 2;
            int len = count - i;
            System.arraycopy(keys, i, keys, j, len);
            System.arraycopy(children, j, children, k, len);
        }
        keys[i] = key;
        children[j] = page;
        ++count;
    }

    /**
     * Leaf form of insert, with no child and the same duplicate and capacity rules.
     */
    public void addKey(Key key) {
        assert isLeaf();
        int i = findIndex(key);
        i = -1 - i;
        if (i < count) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }
            System.arraycopy(keys, i, keys, i + 1, count - i);
        }
        keys[i] = key;
        ++count;
    }

    /**
     * Removes the equal key and returns its rowId; KeyNotFoundException when findIndex finds no
     * equal entry.
     */
    public int removeKey(Key key) {
        assert isLeaf();
        int i = findIndex(key);
        if (i < 0) {
            throw new KeyNotFoundException();
        }
        int rowId = keys[i].getRowId();
        --count;
        if (i < count) {
            System.arraycopy(keys, i + 1, keys, i, count - i);
        }
        return rowId;
    }

    /**
     * Splits this internal node while inserting key with page as its right child; right must be an
     * internal node. The returned key goes up and stays in neither node. Example with [10, 20, 30,
     * 40] (half 2): 15 returns 20 and leaves [10, 15] and [30, 40]; 25 returns itself, with page
     * as right's first child; 35 returns 30 and leaves [10, 20] and [35, 40].
     */
    public Key splitLeaf(IndexTreeNode right, Key key, int page) {
        assert !isLeaf();

        int half = this.count / 2;
        Key splitKey;
        int i = findIndex(key);
        i = -1 - i;
        // Insertion point in the left half: keys[half-1] goes up, so the left still holds half
        // keys after the insert.
        if (i < half) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }
            splitKey = keys[half - 1];
            right.count = this.count - half;
            System.arraycopy(keys, half, right.keys, 0, right.count);
            System.arraycopy(children, half, right.children, 0, right.count + 1);
            int candidate = i + 1;
            int len = half - i - 1;
            if (len > 0) {
                System.arraycopy(keys, i, keys, candidate, len);
                System.arraycopy(children, candidate, children, candidate + 1, len);
            }
            this.count = half;
            keys[i] = key;
            children[candidate] = page;
        } else if (i > half) {
            splitKey = keys[half];
            int candidate = half + 1;
            int len = i - half;
            int n = len - 1;
            if (n > 0) {
                System.arraycopy(keys, candidate, right.keys, 0, n);
            }
            System.arraycopy(children, candidate, right.children, 0, len);
            right.count = this.count - half;
            right.keys[n] = key;
            right.children[len] = page;
            this.count = half;
            n = right.count - len;
            if (n > 0) {
                System.arraycopy(keys, i, right.keys, len, n);
                System.arraycopy(children, i + 1, right.children, len + 1, n);
            }
        } else {
            // key falls exactly between the halves and itself goes up.
            assert i == half;
            splitKey = key;
            right.count = this.count - half;
            System.arraycopy(keys, half, right.keys, 0, right.count);
            System.arraycopy(children, half + 1, right.children, 1, right.count);
            this.count = half;
            right.children[0] = page;
        }

        return splitKey;
    }

    /**
     * Splits this leaf while adding key, moving the upper part into right. The returned key is
     * right's first key and stays there; this.lastChild becomes newKey and right takes the old
     * value. Example with [10, 20, 30, 40] (mid 2): 15 gives [10, 15, 20] and [30, 40] and returns
     * 30; 25 gives [10, 20] and [25, 30, 40]; 35 gives [10, 20] and [30, 35, 40].
     */
    public Key splitInternal(int newKey, IndexTreeNode right, Key key) {
        assert this.isLeaf();
        int mid = this.count / 2;
        int i = this.findIndex(key);
        i = -1 - i;
        if (i < mid) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }
            right.count = this.count - mid;
            System.arraycopy(keys, mid, right.keys, 0, right.count);
            System.arraycopy(keys, i, keys, i + 1, mid - i);
            keys[i] = key;
            this.count = mid + 1;
        } else if (i > mid) {
            int len = i - mid, k = len + 1;
            System.arraycopy(keys, mid, right.keys, 0, len);
            System.arraycopy(keys, i, right.keys, k, this.count - i);
            right.keys[len] = key;
            right.count = this.count - mid + 1;
            this.count = mid;
        } else {
            assert i == mid;
            right.count = this.count - mid;
            System.arraycopy(keys, mid, right.keys, 1, right.count);
            right.keys[0] = key;
            this.count = mid;
            ++(right.count);
        }
        right.lastChild = this.lastChild;
        this.lastChild = newKey;
        return right.keys[0];
    }

    /**
     * Called on the parent with child index i and two neighbouring children. Returns false and
     * changes nothing unless one child is under half capacity, using the left child's capacity for
     * leaves and this node's for internal ones.
     */
    public boolean rebalance(int i, IndexTreeNode left, IndexTreeNode right) {
        boolean hasRebalanced;
        boolean isLeaf = left.isLeaf();
        assert isLeaf == right.isLeaf();
        if (isLeaf) {
            hasRebalanced = rebalanceKeys(i, left, right);
        } else {
            hasRebalanced = rebalanceChildren(i, left, right);
        }
        return hasRebalanced;
    }

    private boolean rebalanceKeys(int i, IndexTreeNode left, IndexTreeNode right) {
        int half = left.keys.length / 2;
        if (left.count < half || right.count < half) {
            // When i is the last child index there is no keys[i]; the pair is swapped and i
            // stepped back, so keys[i] is the key between them.
            if (this.count == i) {
                IndexTreeNode t = left;
                left = right;
                right = t;
                --i;
            }
            // Merge when both fit: right's keys and lastChild go to left, right is emptied, and
            // the parent drops keys[i] and children[i+1]. The parent key is discarded, not pulled
            // down.
            if (left.count + right.count < left.keys.length) {
                System.arraycopy(right.keys, 0, left.keys, left.count,
                        right.count);
                left.lastChild = right.lastChild;
                left.count += right.count;
                right.count = 0;

                --(this.count);
                if (i < this.count) {
                    int k = i + 1;
                    System.arraycopy(this.keys, k, this.keys, i, this.count - i);
                    k = i + 2;
                    System.arraycopy(this.children, k, this.children, k - 1,
                            this.count - i);
                }
            } else if (left.count < half) {
                // Borrow from right: its first key moves to left, and the parent key becomes
                // right's second key, which is right's first key after the shift.
                left.keys[left.count] = right.keys[0];
                this.keys[i] = right.keys[1];
                ++(left.count);
                --(right.count);
                System.arraycopy(right.keys, 1, right.keys, 0, right.count);
            } else {
                // Borrow from left: left's last key moves to right's front and also becomes the
                // parent key.
                assert (right.count < half);
                --(left.count);
                System.arraycopy(right.keys, 0, right.keys, 1, right.count);
                this.keys[i] = left.keys[left.count];
                right.keys[0] = this.keys[i];
                ++(right.count);
            }
            return true;
        }
        return false;
    }

    private boolean rebalanceChildren(int i, IndexTreeNode left, IndexTreeNode right) {
        int half = this.keys.length / 2;
        if (left.count < half || right.count < half) {
            if (this.count == i) {
                var t = left;
                left = right;
                right = t;
                --i;
            }
            // The internal merge pulls the parent key down between the two halves, then appends
            // right's keys and all count+1 of its children.
            if (left.count + right.count < this.keys.length) {
                left.keys[left.count] = this.keys[i];
                ++(left.count);
                System.arraycopy(right.children, 0, left.children, left.count,
                        right.count + 1);
                System.arraycopy(right.keys, 0, left.keys, left.count,
                        right.count);
                left.count += right.count;
                right.count = 0;

                --this.count;
                if (i < this.count) {
                    int k = i + 1;
                    System.arraycopy(this.keys, k, this.keys, i, this.count - i);
                    k = i + 2;
                    System.arraycopy(this.children, k, this.children, k - 1,
                            this.count - i);
                }
            } else if (left.count < half) {
                // Rotation through the parent: the parent key goes down to left, right's first
                // child follows it, and right's first key goes up.
                left.keys[left.count] = this.keys[i];
                ++(left.count);
                left.children[left.count] = right.children[0];
                this.keys[i] = right.keys[0];
                System.arraycopy(right.children, 1, right.children, 0,
                        right.count);
                --(right.count);
                System.arraycopy(right.keys, 1, right.keys, 0, right.count);
            } else {
                assert (right.count < half);
                // Mirror rotation: left's last child and key move over, and the parent key goes
                // down to right's front.
                System.arraycopy(right.keys, 0, right.keys, 1, right.count);
                ++(right.count);
                System.arraycopy(right.children, 0, right.children, 1,
                        right.count);
                right.children[0] = left.children[left.count];
                --(left.count);
                right.keys[0] = this.keys[i];
                this.keys[i] = left.keys[left.count];
            }
            return true;
        }
        return false;
    }

    public int size() {
        return count;
    }

    public void setKey(int index, Key key) {
        assert index < count;
        keys[index] = key;
    }

    public Key getKey(int index) {
        assert index < count;
        return keys[index];
    }

    /**
     * Binary search by compareKey; returns the index of an equal key, or -1 minus the insertion
     * point. Example: keys [10, 20, 30] and 25 end with low = 2 and return -3; an empty node
     * returns -1.
     */
    public int findIndex(Key key) {
        int low = 0;
        int high = count - 1;

        while (low <= high) {
            int mid = (low + high) >> 1;
            int comp = keys[mid].compareKey(key);
            if (comp < 0) {
                low = mid + 1;
            } else if (comp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1 - low;
    }

    /**
     * An equal key leads to the child right of it. Example: with keys [10, 20], 20 gives child 2,
     * 15 gives child 1 and 5 gives child 0.
     */
    public int childFor(Key key) {
        int i = findIndex(key);
        i = i >= 0 ? i + 1 : -1 - i;
        return getChild(i);
    }

    public int getChild(int index) {
        assert index <= count;
        return children[index];
    }

    public void setChild(int index, int value) {
        assert index <= count;
        children[index] = value;
    }

    public int getLastChild() {
        return lastChild;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // 'L' for a leaf, 'i' otherwise, then each key after '_', closed by '.'.
        ret.append(this.isLeaf() ? 'L' : 'i');

        for (int i = 0; i < count; ++i) {
            ret.append("_" + keys[i]);
        }
        ret.append('.');
        return ret.toString();
    }
}
