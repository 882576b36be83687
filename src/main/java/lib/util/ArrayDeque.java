package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Double-ended queue backed by a circular array.
 *
 * <p>Unlike {@link java.util.ArrayDeque} this implementation supports
 * index-based {@link #get(int)} access. Growth doubles the
 * capacity.</p>
 *
 * <p>Thread-safety: not synchronized.</p>
 *
 * @see SparseArray
 */
public final class ArrayDeque implements Iterable {
	/**
	 * circular backing array; its length is a power of two so physical indices
	 * wrap with a bit mask
	 */
	Object[] elements = new Object[16];
	/**
	 * the number of elements
	 */
	int size;
	/**
	 * the physical index of first element
	 */
	private int head;

	/**
	 * Doubles capacity and rebuilds the backing array in a single pass.
	 *
	 * <p>Elements are copied linearly: first from the physical head to the
	 * end of the old array, then wrapped around from index 0. The head
	 * pointer is reset to 0 after wrapping.</p>
	 */
	private void grow() {
		int p = head;
		// Only called when the array is full; growing while the deque is not full would copy slots
		// in the wrong order.
		assert size == elements.length;
		Object[] grown = new Object[2 * elements.length];
		System.arraycopy(elements, p, grown, 0, elements.length - p);
		if (p > 0) {
			System.arraycopy(elements, 0, grown, elements.length - p, p);
			// When p is 0 the copy is already in order and head stays 0.
			head = 0;
		}
		elements = grown;
	}

	/**
	 * Returns the element at the logical index without removing it.
	 *
	 * <p>Index 0 is the front (head) of the deque. Valid indices are
	 * {@code 0..size-1}. Both {@link #addFirst} and {@link #addLast}
	 * can be used to populate positions.</p>
	 *
	 * @param index logical position (0 is front)
	 * @return the element at that position
	 * @throws ArrayIndexOutOfBoundsException if index falls outside
	 *         {@code [0, size-1]}
	 */
	public Object get(int index) {
		if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException();
		return elements[physicalIndex(index)];
	}

	/**
	 * Returns the first element without removing it.
	 *
	 * @return the first element
	 * @throws NoSuchElementException if empty
	 */
	public Object getFirst() {
		if (size == 0) throw new NoSuchElementException();
		return elements[head];
	}

	/**
	 * Returns the last element without removing it.
	 *
	 * @return the last element
	 * @throws NoSuchElementException if empty
	 */
	public Object getLast() {
		if (size == 0) throw new NoSuchElementException();
		return elements[physicalIndex(size-1)];
	}

	/**
	 * Inserts an element at the logical front of the deque (index 0).
	 *
	 * <p>Grows the backing array if needed. The following indices
	 * shift right by one.</p>
	 *
	 * @param e the element to insert
	 */
	public void addFirst(Object e) {
		if (size == elements.length) {
			grow();
		}
		++size;
		// With size already increased, index length-1 wraps to head-1, the slot just before the
		// old front. Example: head 0 in a 16-slot array becomes 15.
		head = physicalIndex(elements.length-1);
		elements[head] = e;
	}

	/**
	 * Appends an element at the logical end of the deque (index {@code size-1}).
	 *
	 * <p>Grows the backing array if needed.</p>
	 *
	 * @param e the element to insert
	 */
	public void addLast(Object e) {
		if (size == elements.length) {
			grow();
		}
		elements[physicalIndex(size++)] = e;
	}

	/**
	 * Removes and returns the first element (front of the deque).
	 *
	 * <p>Advances the head pointer so the front element is reclaimed
	 * implicitly — the physical slot is nulled without copying subsequent
	 * elements.</p>
	 *
	 * @return the removed element
	 * @throws NoSuchElementException if empty
	 */
	public Object removeFirst() {
		if (size == 0) throw new NoSuchElementException();
		--size;
		Object r = elements[head];
		elements[head] = null;
		// Size was already decreased, but physicalIndex(1) depends only on head and length, so it
		// still gives the next slot.
		head = physicalIndex(1);
		return r;
	}

	/**
	 * Removes and returns the last element (back of the deque).
	 *
	 * <p>Reclaims the back element by decrementing size.</p>
	 *
	 * @return the removed element
	 * @throws NoSuchElementException if empty
	 */
	public Object removeLast() {
		if (size == 0) throw new NoSuchElementException();
		// Size is decreased first so the index names the old last element.
		int p = physicalIndex(--size);
		Object result = elements[p];
		elements[p] = null;
		return result;
	}

	/**
	 * Converts a logical index (0-based position from the head)
	 * to a physical index within the backing array.
	 *
	 * <p>Uses bitwise AND with {@code elements.length - 1} to wrap around
	 * the circular array without branching.</p>
	 *
	 * @param logicalIndex 0-based position relative to the head (0 = front)
	 * @return the physical array index where the element is stored
	 */
	private int physicalIndex(int logicalIndex) {
		// Works only while elements.length is a power of two; grow keeps this by doubling from 16.
		return (head + logicalIndex) & (elements.length - 1);
	}

	// ================================================================
	// Queue / Stack aliases
	// ================================================================

	/** Enqueues (alias for {@link #addLast(Object)}). */
	public void enqueue(Object e) { addLast(e); }
	/** Pushes / appends (alias for {@link #addLast(Object)}). */
	public void append(Object e) { addLast(e); }
	/** Pops / removes from back (alias for {@link #removeLast()}). */
	public Object popLast() { return removeLast(); }
	/** Peeks at last (alias for {@link #getLast()}). */
	public Object peekLast() { return getLast(); }
	/** Queues at the back (alias for {@link #addLast(Object)}). */
	public void put(Object e) { addLast(e); }
	/** Takes from the front (alias for {@link #removeFirst()}). */
	public Object take() { return removeFirst(); }
	/** Removes the front element, or returns null if empty. */
	public Object poll() { return size == 0 ? null : removeFirst(); }

	/**
	 * Removes all elements from the deque.
	 *
	 * <p>Nulls out every occupied slot and resets the head pointer to 0.
	 * Handles both contiguous and wrapped (split) ranges
	 * correctly.</p>
	 */
	public void clear() {
		if (size == 0) {
			return;
		}
		int p = physicalIndex(size);
		// head == p means a full array with wrap-around, which the else branch clears as two
		// ranges.
		if (head < p) {
			clearRange(head, p);
		}
		else {
			clearRange(head, elements.length);
			clearRange(0, p);
		}
		size = 0;
		head = 0;
	}

	/**
	 * Clears a fixed range of slots in the backing array.
	 *
	 * <p>All slots in [i, j) are set to null. Used internally by
	 * {@link #clear()} to handle both contiguous and wrapped ranges.</p>
	 *
	 * @param i start index (inclusive)
	 * @param j end index (exclusive)
	 */
	private void clearRange(int i, int j) {
		for (; i < j; ++i) {
			elements[i] = null;
		}
	}

	/** @return the number of elements in this deque */
	public int size() {
		return size;
	}

	/** @return true if the deque is empty */
	public boolean isEmpty() {
		return size == 0;
	}

	/** Returns an iterator starting from the first element. */
	@Override
	public Iterator iterator() {
		return new ArrayDequeIterator(this);
	}

}
