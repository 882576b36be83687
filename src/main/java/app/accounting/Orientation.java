package app.accounting;

/**
 * Destino del pintado de una página: pantalla (izquierda), PDF (centro) o impresora (derecha),
 * y si las imágenes se pintan en color (visible) o en gris.
 */
public final class Orientation {
	private static final int LEFT = 0, CENTER = 1, RIGHT = 2;

	private final int target;
	private boolean visible = true;

	private Orientation(int target) {
		this.target = target;
	}

	/** Pintado en pantalla. */
	public static Orientation createLeft() {
		return new Orientation(LEFT);
	}

	/** Pintado en un documento PDF. */
	public static Orientation createCenter() {
		return new Orientation(CENTER);
	}

	/** Pintado en la impresora. */
	public static Orientation createRight() {
		return new Orientation(RIGHT);
	}

	public boolean isLeft() {
		return target == LEFT;
	}

	public boolean isCenter() {
		return target == CENTER;
	}

	public boolean isRight() {
		return target == RIGHT;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
