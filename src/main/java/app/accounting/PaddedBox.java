package app.accounting;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Recuadro con borde (redondeado si tiene arco) y fondo, y un margen interior para el texto.
 */
public class PaddedBox extends FlowElement {
	private int borderTop, borderLeft, borderBottom, borderRight;
	private int marginTop, marginLeft, marginBottom, marginRight;
	private int arcWidth, arcHeight;
	private Color background;

	public PaddedBox() {
	}

	public PaddedBox(Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	public PaddedBox(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public void setBorder(int top, int left, int bottom, int right) {
		borderTop = top;
		borderLeft = left;
		borderBottom = bottom;
		borderRight = right;
	}

	public void setMargin(int top, int left, int bottom, int right) {
		marginTop = top;
		marginLeft = left;
		marginBottom = bottom;
		marginRight = right;
	}

	public void setArc(int width, int height) {
		arcWidth = width;
		arcHeight = height;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	private Rectangle inset(int top, int left, int bottom, int right) {
		Rectangle r = getBounds();
		// Not clamped: insets larger than the bounds give a negative size. For example, width 10
		// with left 6 and right 6 gives -2.
		return new Rectangle(r.x + left, r.y + top, r.width - left - right, r.height - top - bottom);
	}

	/** El recuadro, dentro del borde; sin borde ni fondo no pinta nada. */
	@Override
	public Block render() {
		// Border widths only decide whether an outline is drawn and how far the box shrinks. The
		// outline color always comes from PageUnits.
		boolean border = borderTop + borderLeft + borderBottom + borderRight > 0;
		if(!border && background == null) {
			return null;
		}
		Rectangle r = inset(borderTop, borderLeft, borderBottom, borderRight);
		// A null background with a border draws the outline only.
		return new BorderedRectangle(r.x, r.y, r.width, r.height, background, border ? PageUnits.getBorderColor() : null,
				arcWidth, arcHeight);
	}

	/** Bloque de texto vacío en el área interior (dentro del borde y el margen). */
	public TextBlock createText() {
		// Text sits inside border plus margin on each side. For example, border 1 and margin 4 on
		// the left move the text 5 to the right.
		Rectangle r = inset(borderTop + marginTop, borderLeft + marginLeft, borderBottom + marginBottom,
				borderRight + marginRight);
		return new TextBlock(r, FontStyle.body, HAlign.LEFT);
	}
}
