package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Recorre los valores de un {@link SparseArray}: primero las claves negativas y después las
 * demás, en orden creciente. remove() borra el último valor devuelto.
 */
final class SparseArrayIterator implements Iterator {
	private final SparseArray array;
	/**
	 * Out-parameter filled by findKey and nextKey with the value of the key they return.
	 */
	private final Object[] value = new Object[1];
	private int key;
	private int lastKey;
	private boolean more;
	private boolean removable;

	SparseArrayIterator(SparseArray array) {
		this.array = array;
		if (!array.isEmpty()) {
			// The iterator reads one entry ahead: key and value[0] already hold what next() will
			// return.
			key = array.findKey(true, value);
			more = true;
		}
	}

	@Override
	public boolean hasNext() {
		return more;
	}

	@Override
	public Object next() {
		if (!more) throw new NoSuchElementException();
		Object v = value[0];
		lastKey = key;
		removable = true;
		int k = array.nextKey(key, value);
		// nextKey giving back the same key marks the end.
		if (k == key) more = false;
		else key = k;
		// SparseArray.EMPTY stands for a stored null.
		return v == SparseArray.EMPTY ? null : v;
	}

	@Override
	public void remove() {
		if (!removable) throw new IllegalStateException();
		removable = false;
		// lastKey, not key, because key has already moved on to the following entry.
		array.remove(lastKey);
	}
}
