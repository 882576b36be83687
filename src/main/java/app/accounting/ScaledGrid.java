package app.accounting;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Celda de una rejilla de filas y columnas dentro de un área (por ejemplo, uno de los recibos o
 * cheques de una hoja). Los bloques añadidos se colocan relativos a la celda; con un tamaño de
 * diseño, se escalan de ese tamaño al de la celda.
 */
public class ScaledGrid extends Group {
	/**
	 * A scale of 1 leaves the content unscaled when no design size is given.
	 */
	private double scaleX = 1, scaleY = 1;

	/**
	 * No-argument constructor, which Externalizable reading needs.
	 */
	public ScaledGrid() {
	}

	/**
	 * @param area área de la rejilla.
	 * @param rows filas y columnas de la rejilla.
	 * @param columnGap separación horizontal entre celdas; rowGap, la vertical.
	 * @param index número de la celda, por filas empezando en 0.
	 */
	public ScaledGrid(Rectangle area, int rows, int columns, int columnGap, int rowGap, int index) {
		super(cell(area, rows, columns, columnGap, rowGap, index));
	}

	/** Como el anterior, con el contenido diseñado en el tamaño design y escalado a la celda. */
	public ScaledGrid(Rectangle area, Dimension design, int rows, int columns, int columnGap, int rowGap, int index) {
		this(area, rows, columns, columnGap, rowGap, index);
		Rectangle r = getBounds();
		// A 190-pixel cell with a design width of 380 gives scaleX 0.5.
		scaleX = (double) r.width / design.width;
		scaleY = (double) r.height / design.height;
	}

	private static Rectangle cell(Rectangle area, int rows, int columns, int columnGap, int rowGap, int index) {
		// Example: a 600-wide area with 3 columns and a gap of 15 gives cells 190 wide. Index 4 is
		// row 1, column 1, at x = area.x + 205.
		int width = (area.width - (columns - 1) * columnGap) / columns;
		int height = (area.height - (rows - 1) * rowGap) / rows;
		int row = index / columns, column = index % columns;
		return new Rectangle(area.x + column * (width + columnGap), area.y + row * (height + rowGap), width, height);
	}

	public void add(Block block) {
		addChild(block);
	}

	@Override
	public void paint(Orientation orientation, Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.scale(scaleX, scaleY);
			super.paint(orientation, g2);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The scales are written after the group's own data, and readExternal must read them in
		// the same order.
		out.writeDouble(scaleX);
		out.writeDouble(scaleY);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		scaleX = in.readDouble();
		scaleY = in.readDouble();
	}
}
