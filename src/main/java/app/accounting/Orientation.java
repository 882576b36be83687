package app.accounting;

/**
 * Destino del pintado de una página: pantalla, PDF o impresora,
 * y si las imágenes se pintan en color (colorImages) o en gris.
 */
public final class Orientation {
	/**
	 * Each factory returns a new instance, so setColorImages on one target does not affect
	 * another.
	 */
	private static final int SCREEN = 0, PDF = 1, PRINTER = 2;

	private final int target;
	/**
	 * Images are painted in color unless setColorImages(false) is called.
	 */
	private boolean colorImages = true;

	private Orientation(int target) {
		this.target = target;
	}

	/** Pintado en pantalla. */
	public static Orientation forScreen() {
		return new Orientation(SCREEN);
	}

	/** Pintado en un documento PDF. */
	public static Orientation forPdf() {
		return new Orientation(PDF);
	}

	/** Pintado en la impresora. */
	public static Orientation forPrinter() {
		return new Orientation(PRINTER);
	}

	public boolean isScreen() {
		return target == SCREEN;
	}

	public boolean isPdf() {
		return target == PDF;
	}

	public boolean isPrinter() {
		return target == PRINTER;
	}

	public boolean isColorImages() {
		return colorImages;
	}

	public void setColorImages(boolean colorImages) {
		this.colorImages = colorImages;
	}
}
