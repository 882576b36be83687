package lib.util;

import java.util.Iterator;

/**
 * Sparse int-indexed array storing Object values.
 *
 * <p>Keys are split into 4-bit parts that address a trie of 16-slot nodes,
 * so only the populated paths are allocated. Null values are stored as a
 * marker so they still count as assigned. The structure
 * supports assignment, lookup, removal and iteration.</p>
 *
 * @see ArrayDeque
 */
public final class SparseArray {
	private final Object[] root = new Object[1 << 4];

	/** base key and node of the last accessed level-12 node, cached for sequential access */
	private int cachedIndex = -1;
	private Object[] cachedLeaf;

	/**
	 * the count of assigned elements
	 */
	private int count;

	static final Object EMPTY = new Object();

	/** Assigns a value at an int key, returning the previous value or null. */
	public Object put(final int key, final Object value) {
		int i = leafBase(key);
		Object[] values;
		//read the node from the cache or create the path if it does not exist
		if (cachedIndex == i) {
			values = this.cachedLeaf;
		}
		else {
			Object[] n = root;
			n = getOrCreateChild(n, key, 28);
			n = getOrCreateChild(n, key, 24);
			n = getOrCreateChild(n, key, 20);
			n = getOrCreateChild(n, key, 16);
			n = getOrCreateChild(n, key, 12);
			values = n;
			this.cachedIndex = i;
			this.cachedLeaf = n;
		}
		values = getOrCreateChild(values, key, 8);
		values = getOrCreateChild(values, key, 4);
		i = leafIndex(key);
		final Object v = values[i];
		//assign the value to leaf
		values[i] = value == null ? EMPTY : value;
		// Count rises only for a newly filled slot; overwriting keeps it.
		if (v == null) {
			++count;
		}
		return v == EMPTY ? null : v;
	}

	/** Reads the value stored at an int key, or null. */
	public Object get(final int key) {
		int i = leafBase(key);
		Object[] values;
		if (cachedIndex == i) {
			values = this.cachedLeaf;
		}
		else {
			Object[] n = getChild(root, key, 28);
			if (n == null) return null;
			n = getChild(n, key, 24);
			if (n == null) return null;
			n = getChild(n, key, 20);
			if (n == null) return null;
			n = getChild(n, key, 16);
			if (n == null) return null;
			values = getChild(n, key, 12);
			if (values == null) return null;
			this.cachedIndex = i;
			this.cachedLeaf = values;
		}
		values = getChild(values, key, 8);
		if (values == null) return null;
		values = getChild(values, key, 4);
		if (values == null) return null;
		i = leafIndex(key);
		//read the value from values
		final Object v = values[i];
		return v == EMPTY ? null : v;
	}

	public Object remove(final int key) {
		int i = indexAt(key, 28);
		Object[] n0 = root;
		Object[] n1 = (Object[])n0[i];
		if (n1 == null) return null;
		i = indexAt(key, 24);
		Object[] n2 = (Object[])n1[i];
		if (n2 == null) return null;
		i = indexAt(key, 20);
		Object[] n3 = (Object[])n2[i];
		if (n3 == null) return null;
		i = indexAt(key, 16);
		Object[] n4 = (Object[])n3[i];
		if (n4 == null) return null;
		i = indexAt(key, 12);
		Object[] n5 = (Object[])n4[i];
		if (n5 == null) return null;
		i = indexAt(key, 8);
		Object[] n6 = (Object[])n5[i];
		if (n6 == null) return null;
		i = indexAt(key, 4);
		Object[] n7 = (Object[])n6[i];
		if (n7 == null) return null;
		i = leafIndex(key);
		//read the object from n7
		Object r = n7[i];
		if (r == null) return null;
		if (r == EMPTY) r = null;
		//delete the value from n7
		n7[i] = null;
		--count;
		//delete n7 from n6 if n7 is empty
		if (hasElements(n7)) return r;
		i = indexAt(key, 4);
		n6[i] = null;

		//delete n6 from n5 if n6 is empty
		if (hasElements(n6)) return r;
		i = indexAt(key, 8);
		n5[i] = null;

		//delete n5 from n4 if n5 is empty
		if (hasElements(n5)) return r;
		i = indexAt(key, 12);
		n4[i] = null;
		// The cached level-12 node may be the one just removed, so the cache is dropped before it
		// could serve stale lookups.
		cachedIndex = -1;
		cachedLeaf = null;

		//delete n4 from n3 if n4 is empty
		if (hasElements(n4)) return r;
		i = indexAt(key, 16);
		n3[i] = null;

		//delete n3 from n2 if n3 is empty
		if (hasElements(n3)) return r;
		i = indexAt(key, 20);
		n2[i] = null;

		//delete n2 from n1 if n2 is empty
		if (hasElements(n2)) return r;
		i = indexAt(key, 24);
		n1[i] = null;

		//delete n1 from n0 if n1 is empty
		if (hasElements(n1)) return r;
		i = indexAt(key, 28);
		n0[i] = null;
		return r;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	private int leafBase(final int key) {
		// Clears the low 12 bits; for key 0x12345 the base is 0x12000.
		return key & ~((1 << 12) - 1);
	}

	/**
	 * Returns the child array at a branch position, creating it the first time
	 * the path is used.
	 */
	private Object[] getOrCreateChild(Object[] values, final int key, final int shift) {
		final int i = indexAt(key, shift);
		final Object v = values[i];
		if (v == null) {
			Object[] n1 = new Object[1 << 4];
			values[i] = n1;
			return n1;
		}
		return (Object[])v;
	}

	/** Returns the child array at a branch position, or null if not present. */
	private Object[] getChild(Object[] n0, final int key, final int shift) {
		return (Object[])n0[indexAt(key, shift)];
	}

	/** Computes the branch index for one trie level. */
	private int indexAt(final int key, final int shift) {
		return leafIndex(key >>> shift);
	}

	private int leafIndex(final int key) {
		return key & ((1 << 4) - 1);
	}

	private boolean hasElements(Object[] n) {
		for (final Object v: n) {
			if (v != null)
				return true;
		}
		return false;
	}

	/**
	 * Finds the first assigned key; when lastKey is set the search starts at the root
	 * slots holding negative keys. Stores the key's value in keys[0] when keys is given.
	 */
	int findKey(final boolean lastKey, Object[] keys) {
		cachedIndex = -1;
		cachedLeaf = null;
		int key = 0;
		Object[] level = root;
		// Root slots 8 to 15 hold keys with the sign bit set, so for lastKey the negative keys are
		// searched first.
		int pos = nextSlot(level, lastKey ? 8 : 0);
		if (pos < 0) {
			// Integer.MIN_VALUE means "no key", so a real key of Integer.MIN_VALUE cannot be told
			// apart from absence here.
			if (!lastKey) return Integer.MIN_VALUE;
			pos = nextSlot(level, 0);
			if (pos < 0) return Integer.MIN_VALUE;
		}
		for (int shift = 28; shift >= 4; shift -= 4) {
			key |= pos << shift;
			level = (Object[])level[pos];
			pos = nextSlot(level, 0);
			assert pos >= 0;
			if (shift == 12) {
				cachedIndex = key;
				cachedLeaf = level;
			}
		}
		if (keys != null) {
			assert keys.length == 1;
			keys[0] = level[pos];
		}
		return key | pos;
	}

	/** Finds the next assigned key after lastPos, or returns lastPos when none is found. */
	int nextKey(final int lastPos, Object[] keys) {
		int pos = lastPos + 1;
		int queryKey;
		//the last accessed node is cached
		if (cachedIndex == leafBase(pos)) {
			queryKey = nextKeyIn(pos, keys, cachedLeaf, 8);
			queryKey = cachedIndex | queryKey;
			// A wrapped-around key from the cached node fails this check and falls through to a
			// full search from the root.
			if (lastPos < queryKey)
				return queryKey;
		}
		cachedIndex = -1;
		cachedLeaf = null;
		//access the tree
		queryKey = nextKeyIn(pos, keys, root, 28);
		if (lastPos < queryKey) {
			cachedIndex = leafBase(queryKey);
			return queryKey;
		}
		// The search from the root found nothing greater, so the unchanged lastPos signals the
		// end.
		if (lastPos >= 0) {
			return lastPos;
		}
		assert lastPos < 0;
		queryKey = findKey(false, keys);
		return lastPos < queryKey ? queryKey : lastPos;
	}

	/** Walks one trie level to find the next assigned key. */
	private int nextKeyIn(final int lastPos, Object[] keys, Object[] n0, final int shift) {
		if (shift == 0) {
			int pos = leafIndex(lastPos);
			pos = nextSlot(n0, pos);
			if (pos < 0)
				return Integer.MIN_VALUE;
			else {
				if (keys != null) {
					assert keys.length == 1;
					keys[0] = n0[pos];
				}
				return pos;
			}
		}
		int lastIndexAt = indexAt(lastPos, shift);
		int childIndex = nextSlot(n0, lastIndexAt);
		if (childIndex < 0)
			return Integer.MIN_VALUE;
		// Once a later child slot is taken, the search within it starts at 0, not at the low bits
		// of lastPos.
		int lastPos0 = lastIndexAt < childIndex ? 0 : lastPos;
		Object[] child = (Object[])n0[childIndex];
		int childKey = nextKeyIn(lastPos0, keys, child, shift - 4);
		if (childKey < 0) {
			lastIndexAt = childIndex + 1;
			childIndex = nextSlot(n0, lastIndexAt);
			if (childIndex < 0)
				return Integer.MIN_VALUE;
			child = (Object[])n0[childIndex];
			childKey = nextKeyIn(0, keys, child, shift - 4);
			if (childKey == Integer.MIN_VALUE)
				return Integer.MIN_VALUE;
		}
		if (shift == 12) {
			cachedLeaf = (Object[])n0[childIndex];
		}
		return childKey | (childIndex << shift);
	}

	/** Finds the next non-empty child slot in a branch array. */
	private int nextSlot(Object[] n0, int startIndex) {
		for (int i = startIndex; i < n0.length; ++i) {
			if (n0[i] != null)
				return i;
		}
		return -1;
	}

	public Iterator iterator() {
		return new SparseArrayIterator(this);
	}
}
