package lib.util;

/**
 * Mutable single-slot container for one object.
 *
 * <p>Thread safety: not synchronized — callers must ensure exclusive access
 * or use external synchronization.</p>
 */
public final class ObjectHolder {
	private Object value;

	public ObjectHolder() {}

	public ObjectHolder(Object value) {
		this.value = value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		// Returns the literal text "null" for an empty holder instead of throwing.
		return this.value == null ? "null" : this.value.toString();
	}
}
