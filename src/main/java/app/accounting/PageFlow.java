package app.accounting;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Maqueta elementos uno tras otro, en columna (vertical) o en fila: un tamaño positivo son píxeles
 * fijos y uno negativo, una proporción del espacio que dejan los fijos. Los límites de los
 * elementos quedan en coordenadas absolutas de la página.
 */
public class PageFlow extends FlowElement {
	private final boolean vertical;
	private final ArrayList<Block> elements = new ArrayList<>();
	/**
	 * Parallel to elements: index i holds the size of element i.
	 */
	private final ArrayList<Integer> sizes = new ArrayList<>();

	public PageFlow(boolean vertical) {
		this.vertical = vertical;
	}

	public PageFlow(Rectangle bounds, boolean vertical) {
		this(bounds.x, bounds.y, bounds.width, bounds.height, vertical);
	}

	public PageFlow(int x, int y, int width, int height, boolean vertical) {
		super(x, y, width, height);
		this.vertical = vertical;
	}

	public void add(Block element, int size) {
		elements.add(element);
		sizes.add(size);
	}

	/** Hueco sin elemento. */
	public void addGap(int size) {
		// A null element is skipped by layout and build but still takes its space.
		add(null, size);
	}

	/** Termina la línea en curso; los elementos siguientes continúan el flujo. */
	public void newLine() {
	}

	/** Reparte el espacio entre los elementos y maqueta los flujos anidados. */
	public void layout() {
		Rectangle r = getBounds();
		int length = vertical ? r.height : r.width;
		int fixed = 0, weights = 0;
		for(int size : sizes) {
			if(size >= 0) {
				fixed += size;
			} else {
				weights -= size;
			}
		}
		// Never negative: if the fixed sizes exceed the length, proportional elements get zero.
		int free = Math.max(0, length - fixed);
		int pos = vertical ? r.y : r.x;
		for(int i = 0; i < elements.size(); i++) {
			int size = sizes.get(i);
			// For example, length 300 with sizes 100, -1 and -2 gives free 200 and weights 3, so
			// the shares are 66 and 133. The pixel lost to integer division stays empty. weights
			// is zero only when no size is negative, so the division never runs then.
			int len = size >= 0 ? size : free * -size / weights;
			Block element = elements.get(i);
			if(element != null) {
				Rectangle b = element.getBounds();
				if(vertical) {
					b.setBounds(r.x, pos, r.width, len);
				} else {
					b.setBounds(pos, r.y, len, r.height);
				}
				// A nested flow is laid out only after its own bounds are set here.
				if(element instanceof PageFlow) {
					((PageFlow) element).layout();
				}
			}
			pos += len;
		}
	}

	/** Grupo con lo que pintan los elementos, en coordenadas absolutas. */
	public Block build() {
		Rectangle r = getBounds();
		// Starts at the origin because children carry absolute page coordinates. It spans up to
		// the flow's far corner.
		Group group = new Group(0, 0, r.x + r.width, r.y + r.height);
		for(Block element : elements) {
			// FlowElements render themselves, and a nested PageFlow builds its own group. A null
			// element or a null render, such as a PaddedBox with nothing to paint, is skipped.
			Block block = element instanceof FlowElement ? ((FlowElement) element).render() : element;
			if(block != null) {
				group.addChild(block);
			}
		}
		return group;
	}

	@Override
	public Block render() {
		return build();
	}
}
