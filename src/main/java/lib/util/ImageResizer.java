package lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Lee imágenes de archivo ajustadas a un tamaño máximo.
 */
public final class ImageResizer {
	private ImageResizer() {
	}

	/**
	 * La imagen del archivo en PNG, reducida para caber en maxWidth x maxHeight (0 no limita).
	 * Un archivo ilegible o que no es una imagen lanza una excepción no comprobada.
	 */
	public static byte[] resizeImage(File file, int maxWidth, int maxHeight) {
		// The file is closed even if decoding fails. An unrecognised format arrives here as an
		// IOException from ImageUtils.read.
		try (InputStream in = new FileInputStream(file)) {
			return ImageUtils.toPng(ImageUtils.read(in), maxWidth, maxHeight);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
