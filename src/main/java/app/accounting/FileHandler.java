package app.accounting;

import java.io.File;

/**
 * Interfaz para aceptar ficheros en {@code setFileListener}.
 * 
 */
public interface FileHandler {

	/**
	 * @param file el fichero seleccionado.
	 * @return {@code true} si es admitido.
	 */
	boolean accept(File file);

}
