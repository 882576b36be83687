package lib.util;

/**
 * Celda de valor: un campo de formulario, una columna de una fila o un valor calculado.
 * Sólo la lectura es obligatoria, así que un valor calculado puede darse como lambda; éste ignora
 * las escrituras y sigue leyendo su origen.
 */
@FunctionalInterface
public interface ValueHolder {

	Object getObject();

	/**
	 * Writes are ignored by default, so a cell given as a lambda is read-only.
	 */
	default void setObject(Object value) {}

	/** Otro nombre de {@link #setObject}; las celdas redefinen sólo setObject. */
	default void setValue(Object value) {
		// Cells that redefine only setObject still receive writes made through setValue.
		setObject(value);
	}
}
