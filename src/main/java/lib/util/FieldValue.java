package lib.util;

/**
 * Celda que lee y escribe el valor de otro campo con identidad propia: una fila que la contiene no
 * trata la columna como enlazada al campo, pero lo que se carga en ella llega al campo.
 */
public class FieldValue implements ValueHolder {

	private final ValueHolder field;

	public FieldValue(ValueHolder field) {
		this.field = field;
	}

	@Override
	public Object getObject() {
		return field.getObject();
	}

	@Override
	public void setObject(Object value) {
		field.setObject(value);
	}
}
