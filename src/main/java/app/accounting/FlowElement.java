package app.accounting;

/**
 * Elemento de una PageFlow: recibe sus límites al maquetar el flujo. Un elemento vacío sólo
 * reserva un hueco cuyos límites se leen después; los que pintan algo lo devuelven en render.
 */
public class FlowElement extends Block {
	/**
	 * Starts with no bounds; they are set when the flow is laid out.
	 */
	public FlowElement() {
	}

	public FlowElement(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/** Lo que se pinta en los límites del elemento, o null si sólo reserva el hueco. */
	public Block render() {
		return null;
	}
}
