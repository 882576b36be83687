package lib.util;

/**
 * Celda que guarda su propio valor; las subclases reaccionan a cada escritura redefiniendo
 * setObject o valueChanged.
 */
public class SimpleValueHolder implements ValueHolder {

	private Object value;

	public SimpleValueHolder() {}

	public SimpleValueHolder(Object value) {
		this.value = value;
	}

	@Override
	public Object getObject() {
		return value;
	}

	@Override
	public void setObject(Object value) {
		this.value = value;
		// Called on every write, even when the value is equal to the old one. A subclass that
		// redefines setObject without calling super loses this call.
		valueChanged(value);
	}

	/** Se llama tras cada escritura con el valor nuevo. */
	protected void valueChanged(Object value) {}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
