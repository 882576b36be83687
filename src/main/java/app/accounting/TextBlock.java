package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Bloque de texto de varias líneas: cada texto escrito se parte en líneas del ancho del bloque y
 * se coloca en la línea actual (lineY), que avanza una altura de línea por cada línea. Es también
 * la columna de una TableLayout, que mueve lineY para alinear las filas.
 */
public class TextBlock extends Block implements Externalizable {
	private FontStyle metrics;
	private HAlign align = HAlign.LEFT;
	private VerticalAlign verticalAlign = VerticalAlign.TOP;
	private Color color = Color.black;
	private transient ValueFormatter formatter;
	/** Líneas colocadas: posición vertical y texto. */
	private ArrayList<Integer> lineYs = new ArrayList<>();
	private ArrayList<String> lines = new ArrayList<>();
	/** Textos escritos y aún no colocados. */
	private ArrayList<String> pending = new ArrayList<>();
	/** Línea en curso de appendToLine. */
	private StringBuilder partial;
	private int lineY;

	public TextBlock() {
	}

	public TextBlock(TextBlock other) {
		super(other.getBounds());
		metrics = other.metrics;
		align = other.align;
		verticalAlign = other.verticalAlign;
		color = other.color;
		formatter = other.formatter;
		lineYs.addAll(other.lineYs);
		lines.addAll(other.lines);
		pending.addAll(other.pending);
		lineY = other.lineY;
	}

	public TextBlock(Rectangle r, FontStyle metrics) {
		this(r, metrics, HAlign.LEFT);
	}

	public TextBlock(Rectangle r, FontStyle metrics, HAlign align) {
		this(r.x, r.y, r.width, r.height, metrics, align);
	}

	public TextBlock(Dimension d, FontStyle metrics) {
		this(0, 0, d.width, d.height, metrics, HAlign.LEFT);
	}

	public TextBlock(Dimension d, FontStyle metrics, HAlign align) {
		this(0, 0, d.width, d.height, metrics, align);
	}

	public TextBlock(int x, int y, int width, int height, FontStyle metrics, HAlign align) {
		super(x, y, width, height);
		this.metrics = metrics;
		this.align = align;
	}

	public FontStyle getMetrics() {
		return metrics;
	}

	public void setMetrics(FontStyle metrics) {
		this.metrics = metrics;
	}

	public HAlign getAlign() {
		return align;
	}

	public void setAlignment(HAlign align, VerticalAlign verticalAlign) {
		this.align = align;
		this.verticalAlign = verticalAlign;
	}

	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setFormatter(ValueFormatter formatter) {
		this.formatter = formatter;
	}

	public int getLineY() {
		return lineY;
	}

	public void setLineY(int lineY) {
		this.lineY = lineY;
	}

	/** Escribe un valor, con el formateador de la columna si lo tiene, y lo coloca ya en sus líneas. */
	public void setValue(Object value) {
		// Lo escrito antes con setText (una sangría) queda al principio de la misma línea.
		appendToLine(formatter != null ? formatter.format(value) : value == null ? "" : value.toString());
		// setValue places its text at once, while setText leaves it in the current line until a
		// break or layout.
		layoutText();
	}

	/** Añade el texto a la línea en curso; varios setText seguidos quedan en la misma línea. */
	public void setText(String text) {
		appendToLine(text == null ? "" : text);
	}

	public void setText(Object text) {
		setValue(text);
	}

	/** Sustituye todo el contenido por el texto. */
	public void setContent(String text) {
		lineYs.clear();
		lines.clear();
		pending.clear();
		partial = null;
		lineY = 0;
		setText(text);
	}

	/** Añade el valor en líneas nuevas. */
	public void append(Object value) {
		breakLine();
		setValue(value);
	}

	/** Añade texto a la línea en curso, que termina con breakLine. */
	public void appendToLine(String text) {
		if(partial == null) {
			partial = new StringBuilder();
		}
		partial.append(text);
	}

	public void breakLine() {
		if(partial != null) {
			pending.add(partial.toString());
			partial = null;
		}
	}

	/** Deja una línea en blanco antes del texto que sigue. */
	public void addBlankLine() {
		breakLine();
		layoutText();
		// The space is left by moving lineY only; no line entry is recorded for it.
		lineY += metrics.getLineHeight();
	}

	/**
	 * Cierra la línea en curso: lo escrito con setText (el título de setTitle) queda en su línea y
	 * lo que siga empieza otra.
	 */
	public void clear() {
		layoutText();
	}

	/** Coloca el texto pendiente en líneas desde la línea actual. */
	public void layoutText() {
		breakLine();
		for(String text : pending) {
			// Los saltos de línea al principio dejan líneas en blanco ("\nImporte" en la segunda
			// línea de un título); wrapText las quitaría.
			int blank = 0;
			// A leading '\n' becomes a blank line only while visible text follows it. For example,
			// "\nImporte" gives one blank line and then "Importe", but "\n\n" adds no blank lines
			// here.
			while(blank < text.length() && text.charAt(blank) == '\n' && !text.substring(blank).trim().isEmpty()) {
				lineYs.add(lineY);
				lines.add("");
				lineY += metrics.getLineHeight();
				blank++;
			}
			text = text.substring(blank);
			// With no width there is nothing to wrap against, so the text is kept as a single
			// line.
			LinkedList wrapped = getBounds().width > 0 ? wrap("", text) : null;
			if(wrapped == null || wrapped.isEmpty()) {
				wrapped = new LinkedList();
				// Whitespace-only text still takes a line, kept as "", so lineY advances the same
				// as for printed text.
				wrapped.add(text.trim().isEmpty() ? "" : text);
			}
			for(Object line : wrapped) {
				lineYs.add(lineY);
				lines.add((String) line);
				lineY += metrics.getLineHeight();
			}
		}
		pending.clear();
	}

	/** Coloca el texto y ajusta la altura del bloque a las líneas escritas. */
	public void layout() {
		layoutText();
		// The height becomes the space used by the lines, since lineY counts from the top of the
		// block.
		getBounds().height = lineY;
	}

	/** Un bloque vacío con el mismo marco y estilo. */
	public TextBlock build() {
		layoutText();
		// The copy starts with no lines and lineY at 0, so only the frame and style carry over.
		TextBlock copy = new TextBlock(getBounds(), metrics, align);
		copy.verticalAlign = verticalAlign;
		copy.color = color;
		return copy;
	}

	public Dimension getPreferredSize() {
		layoutText();
		return new Dimension(getBounds().width, lineY);
	}

	/** Líneas enteras que caben aún desde la línea actual hasta bottom por encima del borde inferior. */
	public int getRemainingHeight(int bottom) {
		layoutText();
		// Integer division drops a partial line. For example, height 100, bottom 10, lineY 40 and
		// line height 12 give 50 / 12 = 4.
		return (getBounds().height - bottom - lineY) / metrics.getLineHeight();
	}

	/** El texto partido en las líneas que caben en el ancho del bloque. */
	public LinkedList getValues(String text) {
		return wrap("", text);
	}

	/** El texto partido en líneas, cada una con el prefijo delante. */
	public LinkedList getValues(String prefix, String text) {
		return wrap(prefix, text);
	}

	/**
	 * Un texto de una sola línea que cabe en el ancho se deja entero: wrapText reserva 8 puntos, y
	 * las columnas de una TableLayout miden justo el ancho de su formato (una fecha, un código).
	 */
	private LinkedList wrap(String prefix, String text) {
		// Control characters such as '\n' skip the shortcut, so wrapText handles the breaks they
		// mark.
		if(text != null && !text.trim().isEmpty() && text.chars().allMatch(c -> c >= ' ')
				&& (int) metrics.stringWidth(prefix + text) <= getBounds().width) {
			return new LinkedList(java.util.List.of(prefix + text));
		}
		return metrics.wrapText(getBounds().width, prefix, text);
	}

	@Override
	public void paint(Orientation orientation, Graphics2D g) {
		layoutText();
		if(lines.isEmpty()) {
			return;
		}
		Rectangle bounds = getBounds();
		int offset = 0;
		int used = lineY;
		if(verticalAlign == VerticalAlign.BOTTOM) {
			// Text taller than the block gives a negative offset, which moves the lines up past
			// the top.
			offset = bounds.height - used;
		} else if(verticalAlign == VerticalAlign.CENTER) {
			offset = (bounds.height - used) / 2;
		}
		g.setFont(metrics.getFont());
		g.setColor(color);
		// This centres the ascent in the line height. For example, line height 14 and ascent 10
		// give a baseline at 12.
		float base = (metrics.getLineHeight() + metrics.getAscent()) / 2.0F;
		for(int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Blank lines keep their space but are not drawn.
			if(line.isEmpty()) {
				continue;
			}
			float x = 0;
			float width = metrics.stringWidth(line);
			if(align == HAlign.RIGHT) {
				x = bounds.width - width;
			} else if(align == HAlign.CENTER) {
				x = (bounds.width - width) / 2;
			}
			float y = offset + lineYs.get(i) + base;
			if(orientation.isPdf()) {
				g.drawString(line, x, y);
			} else {
				g.drawGlyphVector(FontStyle.createGlyphVector(g, line), x, y);
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Pending text and the current line are placed first, so everything written is stored as
		// lines.
		layoutText();
		super.writeExternal(out);
		out.writeUTF(metrics.getName());
		// Both alignments share one byte: align in the low four bits and verticalAlign above them.
		// For example, ordinals 2 and 1 give 0x12. readExternal must read in this same order.
		out.writeByte(align.ordinal() | (verticalAlign.ordinal() << 4));
		out.writeInt(color.getRGB());
		out.writeInt(lineY);
		out.writeInt(lines.size());
		for(int i = 0; i < lines.size(); i++) {
			out.writeInt(lineYs.get(i));
			out.writeUTF(lines.get(i));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		metrics = FontStyle.forName(in.readUTF());
		int b = in.readByte();
		align = HAlign.copyValues()[b & 0x0F];
		verticalAlign = VerticalAlign.valuesArray()[b >> 4];
		// With hasAlpha true, the alpha written by getRGB is kept.
		color = new Color(in.readInt(), true);
		lineY = in.readInt();
		int n = in.readInt();
		lineYs = new ArrayList<>(n);
		lines = new ArrayList<>(n);
		// formatter is transient and is not restored, so a block that has been read formats values
		// with toString.
		pending = new ArrayList<>();
		for(int i = 0; i < n; i++) {
			lineYs.add(in.readInt());
			lines.add(in.readUTF());
		}
	}
}
