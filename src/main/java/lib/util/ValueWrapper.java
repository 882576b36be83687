package lib.util;

/**
 * Celda que envuelve otra y le pasa lecturas y escrituras; original es la celda a la que
 * representa en las uniones de tablas (null si no representa a ninguna).
 */
public class ValueWrapper implements ValueHolder {

	private final ValueHolder wrapped;

	/**
	 * May differ from wrapped; WrappedValue passes the wrapped cell as both.
	 */
	private final Object original;

	public ValueWrapper(ValueHolder wrapped, Object original) {
		this.wrapped = wrapped;
		this.original = original;
	}

	public final ValueHolder getWrapped() {
		return wrapped;
	}

	public final Object getOriginal() {
		return original;
	}

	@Override
	public Object getObject() {
		return wrapped.getObject();
	}

	@Override
	public void setObject(Object value) {
		// If the wrapped cell ignores writes, as the default setObject does, so does this one.
		wrapped.setObject(value);
	}
}
