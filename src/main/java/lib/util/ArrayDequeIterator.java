package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Recorre un {@link ArrayDeque} del primero al último elemento.
 */
final class ArrayDequeIterator implements Iterator {
	private final ArrayDeque deque;
	private int index;

	ArrayDequeIterator(ArrayDeque deque) {
		this.deque = deque;
	}

	@Override
	public boolean hasNext() {
		// size is read on every call, so elements added while iterating are also returned.
		// remove() keeps the Iterator default, which throws.
		return index < deque.size();
	}

	@Override
	public Object next() {
		if (!hasNext()) throw new NoSuchElementException();
		return deque.get(index++);
	}
}
