package lib.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Lista de objetos (filas y argumentos SQL, árboles del analizador).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class XArray extends ArrayList {

	public XArray() {
	}

	public XArray(int capacity) {
		super(capacity);
	}

	// Copies the elements in the collection's iteration order.
	public XArray(Collection values) {
		super(values);
	}
}
