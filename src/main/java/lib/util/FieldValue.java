package lib.util;

/**
 * Celda que lee y escribe el valor de otro campo con identidad propia: una fila que la contiene no
 * trata la columna como enlazada al campo, pero lo que se carga en ella llega al campo cuando cambia
 * (volver a leer el mismo valor no pisa lo que se haya escrito en el campo).
 */
public class FieldValue implements ValueHolder {

	private final ValueHolder field;
	private Object loaded;

	public FieldValue(ValueHolder field) {
		this.field = field;
	}

	@Override
	public Object getObject() {
		// Reads always come from field, so values written to it directly are seen here.
		return field.getObject();
	}

	@Override
	public void setObject(Object value) {
		// Reloading the same value is skipped. Because loaded starts as null, a first load of null
		// never reaches field either.
		if (!ObjectUtil.equal(value, loaded)) {
			loaded = value;
			field.setObject(value);
		}
	}
}
