package lib.util;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A set of ints kept in a compact trie.  The root has 128 slots indexed by
 * the top 7 bits of a value, five levels of 16-slot nodes follow, each
 * indexed by 4 bits, and the last level holds a 32-bit mask for the low
 * 5 bits.
 */
public class IntTrieSet
implements Iterable
{
    /** The underlying trie, stored in the {@code int[]}. */
    private int[] nodes = new int[208];
    /** The next free node to allocate. */
    private int nextFree = 128;
    /** The cached number of items. */
    private int size;
    /** The head of the list of deallocated nodes. */
    private int freeHead;

    // The root occupies slots 0..127; every other node is 16 consecutive
    // slots holding the indices of its children.

    public
    void clear() {
        for (int nx = 0; nx < this.nextFree; ++nx)
            this.nodes[nx] = 0;

        this.nextFree = 128;
        this.freeHead = 0;
        this.size     = 0;

        // Nodes are zeroed and renumbered, so any cached node index is no longer valid.
        this.cachedPrefix = -1;
    }

    public
    boolean add(int value) {
        int node4;
        {
            int prefix = this.prefixOf(value);
            // A value sharing bits 13..31 with the last lookup reuses the cached level-four node
            // and skips four descents.
            if (prefix == this.cachedPrefix)
                node4 = this.cachedNode;
            else {
                // Root is indexed by bits 25..31 (mask 127), then four 4-bit steps at 21, 17, 13
                // and 9; bits 5..8 pick the leaf slot and bits 0..4 the mask bit.
                int node1 = this.getOrAllocate(127, 0, value, 25);
                int node2 = this.getOrAllocate(15, node1, value, 21);
                int node3 = this.getOrAllocate(15, node2, value, 17);
                node4 = this.getOrAllocate(15, node3, value, 13);

                this.cachedPrefix = prefix;
                this.cachedNode   = node4;
            }
        }

        // The leaf level stores a bit mask rather than a node index, so the last step only locates
        // the slot and never allocates.
        int leafSlot = this.childIndex(15, this.getOrAllocate(15, node4, value, 9), value, 5);
        int leafBits = this.nodes[leafSlot];
        int bit = this.bitOf(value);

        boolean wasAbsent = (bit & leafBits) == 0;
        if (wasAbsent) {
            this.nodes[leafSlot] = leafBits | bit;
            this.size++;
        }

        return wasAbsent;
    }

    public
    boolean contains(int value) {
        return this.find(value);
    }

    private
    boolean find(int value) {
        int s4;
        {
            int prefix = this.prefixOf(value);
            if (prefix == this.cachedPrefix)
                s4 = this.cachedNode;
            else {
                int s1 = this.getChild(127, 0, value, 25);
                if (s1 == 0) return false;

                int s2 = this.getChild(15, s1, value, 21);
                if (s2 == 0) return false;

                int s3 = this.getChild(15, s2, value, 17);
                if (s3 == 0) return false;

                s4 = this.getChild(15, s3, value, 13);
                if (s4 == 0) return false;

                this.cachedPrefix = prefix;
                this.cachedNode   = s4;
            }
        }

        {
            int s5 = this.getChild(15, s4, value, 9);
            if (s5 == 0) return false;

            return (this.getChild(15, s5, value, 5) & this.bitOf(value)) != 0;
        }
    }

    public
    boolean remove(int value) {
        int s1 = this.childIndex(127, 0, value, 25);
        int s1c = this.nodes[s1];
        if (s1c == 0) return false;

        int s2 = this.childIndex(15, s1c, value, 21);
        int s2c = this.nodes[s2];
        if (s2c == 0) return false;

        int s3 = this.childIndex(15, s2c, value, 17);
        int s3c = this.nodes[s3];
        if (s3c == 0) return false;

        int s4 = this.childIndex(15, s3c, value, 13);
        int s4c = this.nodes[s4];
        if (s4c == 0) return false;

        int s5 = this.childIndex(15, s4c, value, 9);
        int s5c = this.nodes[s5];
        if (s5c == 0) return false;

        int s6 = this.childIndex(15, s5c, value, 5);
        int s6c = this.nodes[s6];
        if (s6c == 0) return false;

        int b1 = this.bitOf(value);
        if ((s6c & b1) == 0) return false;

        s6c &= ~b1;
        this.nodes[s6] = s6c;
        this.size--;

        if (s6c != 0) return true;

        // Each emptied node is released bottom-up; the first node that still has a non-zero slot
        // stops the walk, and its parent link stays.
        if (this.releaseNode(s5c))  return true;
            // Clearing the parent slot keeps every reachable slot either zero or a live child,
            // which find and remove rely on to stop early.
            this.nodes[s5] =   0;

        if (this.releaseNode(s4c))  return true;
            this.nodes[s4] =   0;

        // The cached node has just been released.
        this.cachedPrefix = -1;

        if (this.releaseNode(s3c))  return true;
            this.nodes[s3] =   0;

        if (this.releaseNode(s2c))  return true;
            this.nodes[s2] =   0;

        if (this.releaseNode(s1c))  return true;
            this.nodes[s1] =   0;

        // With no elements left every node is free, so the free list can be discarded and
        // allocation restarts at slot 128.
        if (this.size == 0) {
            // The set is empty: allocate from the start again.
            this.nextFree = 128;
            this.freeHead = 0;
        }

        return true;
    }

    // The bits of a value above the ones resolved below the cached node.
    private
    int prefixOf(int value) {
        // Example: 0x12345678 gives 0x12344000, the bits resolved down to the cached node.
        return value & ~0x1fff;
    }

    private
    boolean releaseNode(int node) {
        // A node with any non-zero slot is still in use.
        for (int nx = node + 15; nx >= node; --nx)
            if (this.nodes[nx] != 0)
                return true;

        // Add this zero node to the head of the free list, linking
        // through the node's first slot.
        this.nodes[node] = this.freeHead;
        this.freeHead    = node;

        return false;
    }


    public
    Iterator iterator() {
        return new IntTrieIterator(this);
    }



    // From an int, get the index of this node's child.
    private
    int childIndex(int slotMask, int parentNode, int value, int bitpos) {
        return parentNode + extractBits(slotMask, value, bitpos);
    }

    private
    int getOrAllocate(int slotMask, int parentIndex, int value, int bitpos) {
        int childIndex = this.childIndex(slotMask, parentIndex, value, bitpos);

        int c = this.nodes[childIndex];
        if (c == 0) {
            return this.allocateNode(childIndex);
        } else {
            return c;
        }
    }

    private
    int getChild(int slotMask, int parentIndex, int value, int bitpos) {
        int childIndex = this.childIndex(slotMask, parentIndex, value, bitpos);
        return this.nodes[childIndex];
    }

    // Extract the bits selecting a child, starting at bit bitpos.
    private
    int extractBits(int slotMask, int value, int bitpos) {
        return mask(slotMask, value >>> bitpos);
    }

    private
    int mask(int magic, int subject) {
        return magic & subject;
    }

    // The bit standing for the low 5 bits of a value in a leaf mask.
    private
    int bitOf(int value) {
        return 1 << mask(31, value);
    }


    private
    int allocateNode(int parent) {
        int allocated;

        // A zero free-list head means no freed nodes, since slot 0 belongs to the root and is
        // never a node index.
        if ( this.freeHead == 0 ) {
            allocated = this.nextFree;
            this.nextFree += 16;

            // Doubling once is enough because each allocation grows by 16 and the array is always
            // at least 208 long.
            if (this.nextFree > this.nodes.length)
                this.nodes = Arrays.copyOf(this.nodes, this.nodes.length * 2);
        } else {
            allocated = this.freeHead;
            // A freed node's first slot holds the next free node.
            this.freeHead = this.nodes[allocated];
        }

        // Only the first slot needs clearing: a freed node is all zero except that link.
        this.nodes[allocated] = 0;
        this.nodes[parent]    = allocated;

        return allocated;
    }


    // The node holding all values whose bits from 13 up equal
    // cachedPrefix; cachedPrefix is -1 when nothing is cached.

    private int cachedNode;
    private int cachedPrefix = -1;


    /**
     * Returns the first element in unsigned order, searching only the
     * negative half when {@code max} is true.  Returns
     * {@code Integer.MAX_VALUE} (for {@code max}) or
     * {@code Integer.MIN_VALUE} when nothing is found.
     */
    int findExtreme(boolean max) {
        this.cachedPrefix = -1;

        int n = 0;
        int
        slot = this.firstSlot(n, max ? 4 * 16 : 0);
        if (slot < 0) return max ? Integer.MAX_VALUE : Integer.MIN_VALUE;

        int ans = 0;

        for (int i=25; i >= 5; i -= 4) {
            // Example: slot 3 at depth i=25 contributes 3 << 25 to the result.
            ans |= slot << i;

            n = this.nodes[n + slot];

            if (i == 5)
                slot = this.nextSetBit(n, 0);
            else
                slot = this.firstSlot(n, 0);

            assert slot >= 0;

            // After the step at bit 13, n is the node covering this value's prefix, so it is
            // cached for later lookups.
            if (i == 13) {
                this.cachedPrefix = ans;
                this.cachedNode   = n;
            }
        } // end for depth

        ans |= slot;

        return ans;
    } // end method findExtreme


    /**
     * Find the element following this value in signed order, or the value
     * itself if there is none.
     */
    final
    int nextAfter(int ivalue) {
        int successor = ivalue + 1;
        // If the successor shares the cached prefix, the search can start at the cached node's
        // bit-9 level.
        if (this.cachedPrefix == this.prefixOf(successor)) {
            // Try the cached node first.
            int candidate = this.cachedPrefix
                   | this.searchFrom(15, successor, this.cachedNode, 9);
            // Integer.MIN_VALUE from searchFrom keeps candidate at or below ivalue, so a miss falls
            // through to the full search.
            if (ivalue < candidate) return candidate;
        }

        this.cachedPrefix = -1;

        int res = this.searchFrom(127, successor, 0, 25);
        if (ivalue < res) {
            this.cachedPrefix = this.prefixOf(res);
            return res;
        }

        // Past a non-negative value nothing larger remains in signed order.
        if (ivalue >= 0) return ivalue;                  // It's the maximum.

        assert ivalue < 0;

        // After the negatives, continue with the non-negative elements.
        res = this.findExtreme(false);

        return ivalue < res ? res : ivalue;
    } // end method nextAfter


    // Find the first value at or after 'from' (in unsigned order) below node n,
    // or Integer.MIN_VALUE if there is none.
    private
    int searchFrom(int slotMask, int from, int n, int mxbitpos) {
        // Leaf masks are reached with mxbitpos 1 after the step at 5.
        if (mxbitpos == 1) {
            // Here n is the leaf bit mask itself.
            int bit = this.nextSetBit(n, mask(31, from));

            if (bit < 0) return Integer.MIN_VALUE;
            return bit;
        }

        int start = this.extractBits(slotMask, from, mxbitpos);

        int i = this.firstSlot(n, start);
        if (i < 0) return Integer.MIN_VALUE;

        // Past the starting slot any value of the subtree will do.
        int forcing = (start < i) ? 0 : from;

        int childValue = this.searchFrom(
                    15,
                    forcing,
                    this.nodes[n + i],
                    mxbitpos - 4);

        if (childValue == Integer.MIN_VALUE) {
            i = this.firstSlot(n, i+1);
            if (i < 0) return Integer.MIN_VALUE;

            childValue = this.searchFrom(
                15,
                0,
                this.nodes[n + i],
                mxbitpos - 4);
            if (childValue == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        } // end if no match

        // The node found below bit 13 becomes the cached node for the result's prefix.
        if (mxbitpos == 13)
            this.cachedNode = this.nodes[n + i];

        return (childValue | (i << mxbitpos));
    } // end method searchFrom


    private
    int firstSlot(int n, int firstPossible) {
        // Only the root, at index 0, has 128 slots.
        int upper = n == 0 ? 128 : 16;
        for (int s=firstPossible; s < upper; ++s)
            if (this.nodes[n + s] != 0)
                return s;

        return -1;
    }

    private
    int nextSetBit(int n, int firstPossible) {
        // Arithmetic shift copies bit 31 down, which is why a set top bit never yields 32 trailing
        // zeros.
        int shifted = n >> firstPossible;

        int next = Integer.numberOfTrailingZeros(shifted);
        return (next == 32 ? -1 : firstPossible + next);
    } // end method nextSetBit

} // end class IntTrieSet
