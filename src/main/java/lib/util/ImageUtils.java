package lib.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Imágenes guardadas en la base de datos: se guardan en PNG.
 */
public final class ImageUtils {
	private ImageUtils() {
	}

	/** Lee una imagen en cualquier formato que lea ImageIO y la devuelve en PNG. */
	public static byte[] convert(InputStream in) throws IOException {
		return toPng(read(in), 0, 0);
	}

	static BufferedImage read(InputStream in) throws IOException {
		BufferedImage image = ImageIO.read(in);
		// ImageIO.read returns null when no installed reader recognises the stream.
		if (image == null) throw new IOException("Formato de imagen no reconocido.");
		return image;
	}

	/**
	 * La imagen en PNG, reducida si hace falta para caber en maxWidth x maxHeight sin cambiar la
	 * proporción; un máximo de 0 o menos no limita esa medida.
	 */
	static byte[] toPng(BufferedImage image, int maxWidth, int maxHeight) throws IOException {
		int w = image.getWidth(), h = image.getHeight();
		double scale = 1;
		// Example: 4000x3000 with a maximum of 800x800 gives 0.2, which is 800x600.
		if (maxWidth > 0 && w > maxWidth) scale = (double) maxWidth / w;
		// The scaled height is tested, so the smaller factor wins. Example: 1000x3000 with a
		// maximum of 800x800 gives 0.267, which is 267x800.
		if (maxHeight > 0 && h * scale > maxHeight) scale = (double) maxHeight / h;
		// Images not already in ARGB are redrawn even at scale 1, so the PNG is always written
		// from an ARGB image.
		if (scale < 1 || image.getType() != BufferedImage.TYPE_INT_ARGB) {
			// The minimum of 1 keeps a very thin image from rounding to 0, which BufferedImage
			// rejects.
			int w2 = Math.max(1, (int) Math.round(w * scale)), h2 = Math.max(1, (int) Math.round(h * scale));
			BufferedImage copy = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = copy.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(image, 0, 0, w2, h2, null);
			g.dispose();
			image = copy;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
