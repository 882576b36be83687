package lib.util;

/** Resultado que deja una acción, posiblemente desde otro hilo, para quien la lanzó. */
public final class ResultHolder {

	/**
	 * volatile makes a value set in another thread visible to the reader; there is no waiting, so
	 * it reads null until set.
	 */
	private volatile Object value;

	public void set(Object value) {
		this.value = value;
	}

	public Object getObject() {
		return value;
	}
}
