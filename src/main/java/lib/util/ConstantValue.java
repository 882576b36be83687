package lib.util;

/**
 * Celda de valor fijo, por ejemplo el TIPO "C" de una búsqueda de contactos: las escrituras (la
 * carga de una fila, un borrado) no la cambian, y las búsquedas la pasan como parámetro en lugar
 * de cargarla.
 */
public final class ConstantValue implements ValueHolder {

	private final Object value;

	public ConstantValue(Object value) {
		this.value = value;
	}

	@Override
	public Object getObject() {
		return value;
	}

	@Override
	public String toString() {
		// The value never changes after construction, and null prints as "null".
		return String.valueOf(value);
	}
}
