package app.accounting;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Tabla recuadrada de un formato (cabecera, detalle o totales de una factura): una fila de títulos
 * y debajo el cuerpo, con las columnas separadas por líneas. render pinta el recuadro y los
 * títulos; copyModel da una TableLayout con las mismas columnas para escribir los valores.
 */
public class ReportTable extends FlowElement {
	/**
	 * Pixels of padding on each side of a cell. Fixed widths grow by 2 * PAD, and text gets the
	 * cell width minus 2 * PAD.
	 */
	private static final int PAD = 3;

	private static final class Column {
		String title;
		FontStyle style;
		int width;
		ValueFormatter formatter;
		HAlign align = HAlign.LEFT;
		VerticalAlign verticalAlign = VerticalAlign.TOP;
		boolean visible = true;
		int x, cellWidth;
	}

	private final FontStyle metrics;
	private final LinkedHashMap<String, Column> columns = new LinkedHashMap<>();

	public ReportTable() {
		this(FontStyle.TABLE);
	}

	public ReportTable(FontStyle metrics) {
		this.metrics = metrics;
	}

	public ReportTable(int x, int y, int width, int height, FontStyle metrics) {
		super(x, y, width, height);
		this.metrics = metrics;
	}

	private Column put(String name, String title, FontStyle style, int width, HAlign align) {
		Column c = new Column();
		c.title = title == null ? "" : title;
		c.style = style;
		c.width = width;
		c.align = align;
		// Column names are unique; a repeated name throws.
		if(columns.put(name, c) != null) {
			throw new IllegalArgumentException("Columna repetida: " + name);
		}
		return c;
	}

	/** Columna con ancho fijo, o negativo como proporción del espacio libre. */
	public void addColumn(String name, String title, int width, HAlign align, VerticalAlign verticalAlign) {
		put(name, title, metrics, width, align).verticalAlign = verticalAlign;
	}

	/** Columna del ancho del texto de muestra. */
	public void addColumn(String name, String title, String sample, HAlign align, VerticalAlign verticalAlign) {
		// The measured sample width is truncated to whole pixels.
		addColumn(name, title, (int) metrics.stringWidth(sample), align, verticalAlign);
	}

	public void addColumn(String name, FontStyle style, String title, int width) {
		put(name, title, style, width, HAlign.LEFT);
	}

	/** Columna del ancho del formateador; los números se alinean a la derecha. */
	public void addColumn(String name, FontStyle style, String title, ValueFormatter formatter) {
		boolean number = formatter instanceof IntegerFormatter || formatter instanceof DecimalFormatter;
		put(name, title, style, (int) style.stringWidth(formatter.toString()), number ? HAlign.RIGHT : HAlign.LEFT).formatter = formatter;
	}

	public void addColumn(String name, String title, ValueFormatter formatter) {
		addColumn(name, metrics, title, formatter);
	}

	public void setCellContent(String name, ValueFormatter formatter) {
		column(name).formatter = formatter;
	}

	private Column column(String name) {
		Column c = columns.get(name);
		if(c == null) {
			throw new IllegalArgumentException("No existe la columna: " + name);
		}
		return c;
	}

	/** Cambia la fuente de una columna; una columna que no existe se crea oculta, a todo el ancho. */
	public void setColumnStyle(String name, FontStyle style) {
		Column c = columns.get(name);
		if(c == null) {
			// The new column is hidden and has width 0, so relayout leaves it out of the width
			// sums.
			c = put(name, "", style, 0, HAlign.LEFT);
			c.visible = false;
		}
		c.style = style;
	}

	public FontStyle getColumnStyle(String name) {
		return column(name).style;
	}

	/** Una columna oculta no tiene recuadro ni título y ocupa todo el ancho de la tabla. */
	public void setColumnVisible(String name, boolean visible) {
		column(name).visible = visible;
	}

	public int rowHeight() {
		return metrics.getLineHeight();
	}

	/** Altura de la fila de títulos. */
	public int getRowCount() {
		return rowHeight();
	}

	private int bodyHeight() {
		return getBounds().height - getRowCount();
	}

	/** Líneas del cuerpo por página. */
	public int getTotalWidth() {
		return getColumnX(0);
	}

	/** Líneas del cuerpo que caben dejando libres reserved píxeles abajo. */
	public int getColumnX(int reserved) {
		// Integer division drops the partial line: a 100-pixel body with 10 reserved and 12-pixel
		// rows gives 7 lines.
		return (bodyHeight() - reserved) / rowHeight();
	}

	/** Líneas del cuerpo por página con la fuente de la columna. */
	public int getColumnIndex(String name) {
		return bodyHeight() / column(name).style.getLineHeight();
	}

	/** Sitúa las columnas visibles en el ancho de la tabla. */
	public void relayout() {
		// Example: total 300 and widths 50, -1, -2 give fixed 56, weights 3 and free 244. The
		// cells are then 56, 81 and 162, and the last takes the 1 left over, ending at 163.
		int total = getBounds().width, fixed = 0, weights = 0;
		ArrayList<Column> visible = new ArrayList<>();
		for(Column c : columns.values()) {
			if(c.visible) {
				visible.add(c);
				if(c.width >= 0) {
					fixed += c.width + 2 * PAD;
				} else {
					weights -= c.width;
				}
			}
		}
		// Clamped so proportional columns get width 0, not a negative width, when the fixed ones
		// exceed the table.
		int free = Math.max(0, total - fixed);
		int x = 0;
		for(Column c : visible) {
			if(c.width < 0) {
				c.cellWidth = free * -c.width / weights;
			} else if(weights == 0 && fixed > 0) {
				c.cellWidth = (c.width + 2 * PAD) * total / fixed;
			} else {
				c.cellWidth = c.width + 2 * PAD;
			}
			c.x = x;
			x += c.cellWidth;
		}
		// El redondeo se suma a la última columna, para llenar el ancho
		if(!visible.isEmpty()) {
			visible.get(visible.size() - 1).cellWidth += total - x;
		}
		// Hidden columns span the whole table from x 0.
		for(Column c : columns.values()) {
			if(!c.visible) {
				c.x = 0;
				c.cellWidth = total;
			}
		}
	}

	/** Recuadro de la columna, relativo a la tabla. */
	public Rectangle getCellBounds(String name) {
		// relayout runs on every call, so positions follow the current bounds.
		relayout();
		Column c = column(name);
		return new Rectangle(c.x, 0, c.cellWidth, getBounds().height);
	}

	/** Texto partido en las líneas que caben en la columna. */
	public LinkedList findRange(String name, String text) {
		relayout();
		Column c = column(name);
		return c.style.wrapLines(c.cellWidth - 2 * PAD, text);
	}

	/** Recuadro, títulos y separadores de columnas. */
	@Override
	public Block render() {
		relayout();
		Rectangle r = getBounds();
		Group group = new Group(r);
		int titleHeight = getRowCount();
		group.addChild(new BorderedRectangle(0, 0, r.width, titleHeight, PageUnits.getLightColor(), null));
		group.addChild(new BorderedRectangle(0, 0, r.width, r.height, null, PageUnits.getBorderColor()));
		group.addChild(new HorizontalRule(0, titleHeight, r.width, 1, PageUnits.getBorderColor()));
		boolean first = true;
		for(Column c : columns.values()) {
			if(!c.visible) {
				continue;
			}
			// A rule goes at the left edge of every visible column but the first; the outer border
			// draws the sides.
			if(!first) {
				group.addChild(new VerticalRule(c.x, 0, r.height, PageUnits.getBorderColor()));
			}
			first = false;
			// Titles use the table's own font, not the column's style.
			group.addChild(new Label(c.x, 0, c.cellWidth, titleHeight, c.title, metrics));
		}
		return group;
	}

	/** Tabla para escribir los valores en el cuerpo, con las columnas en sus recuadros. */
	public TableLayout copyModel() {
		relayout();
		Rectangle r = getBounds();
		int titleHeight = getRowCount();
		// The body starts below the title row and takes the remaining height.
		TableLayout table = new TableLayout(r.x, r.y + titleHeight, r.width, r.height - titleHeight, metrics);
		for(java.util.Map.Entry<String, Column> e : columns.entrySet()) {
			Column c = e.getValue();
			// Hidden columns are copied too, at full width. Math.max gives width 0 to a cell
			// narrower than its padding.
			table.addColumn(e.getKey(), c.style, c.x + PAD, Math.max(0, c.cellWidth - 2 * PAD), c.align);
			if(c.formatter != null) {
				table.setFormatter(e.getKey(), c.formatter);
			}
			table.setVerticalAlign(e.getKey(), c.verticalAlign);
		}
		return table;
	}
}
