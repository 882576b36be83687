package lib.util;

/**
 * Celda de una tabla unida que representa a la celda que envuelve.
 */
public class WrappedValue extends ValueWrapper {

	public WrappedValue(ValueHolder cell) {
		// The wrapped cell is also the cell it represents.
		super(cell, cell);
	}
}
