package app.accounting;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Imagen dibujada dentro de unos límites, reducida o ampliada sin deformarla y centrada.
 */
public class ImageBox extends Block {
	private final byte[] data;
	/**
	 * A transient field is null after deserialization, so paint rebuilds the image from the kept
	 * bytes.
	 */
	private transient ImageData image;

	public ImageBox(Rectangle bounds, ImageData image) {
		super(bounds);
		this.image = image;
		this.data = image.getData();
	}

	@Override
	public void paint(Orientation orientation, Graphics2D g) {
		if(image == null) {
			image = new ImageData(data);
		}
		Rectangle r = getBounds();
		int w = image.pixelWidth(), h = image.pixelHeight();
		if(w <= 0 || h <= 0 || r.width <= 0 || r.height <= 0) {
			return;
		}
		// The smaller ratio makes the whole image fit. For example, 200x100 in a 100x100 box gives
		// 0.5 and a vertical offset of 25.
		double scale = Math.min((double) r.width / w, (double) r.height / h);
		// The translate and scale go on a copy, so the caller's Graphics2D is left unchanged.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate((r.width - w * scale) / 2, (r.height - h * scale) / 2);
			g2.scale(scale, scale);
			image.draw(orientation, g2, 0, 0);
		} finally {
			g2.dispose();
		}
	}
}
