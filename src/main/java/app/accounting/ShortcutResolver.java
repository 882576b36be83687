/*
 * Finds the directory a '.lnk' shortcut points to by scanning its raw bytes for the shortcut's own
 * base name and testing possible path starts before each match. Bytes are read one by one as
 * chars, so only a path stored with single-byte characters can be found. The first candidate that
 * is an existing directory is returned, else IOException.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resuelve los accesos directos ('.lnk') a directorios de bases de datos.
 */
public final class ShortcutResolver {
    /**
     * Mira si el fichero dado es un acceso directo identificado por la extensión
     * '.lnk' y devuelve el directorio enlazado, que debe tener el mismo nombre
     * que el enlace.
     */
    public static String resolveShortcut(File lnkFile) throws IOException {
        String name = lnkFile.getName();
        String LNK = ".LNK";
        if (!name.toUpperCase().endsWith(LNK)) {
            throw new IOException("'"+lnkFile.getAbsolutePath()+"' no es un fichero de acceso directo.");
        }
        // For 'VENTAS.lnk' the searched name is 'VENTAS'; the suffix check ignores case, but the
        // name keeps its original case.
        String dirName = name.substring(0, name.length() - LNK.length());

        StringBuilder buf = new StringBuilder();
        try (InputStream in = new BufferedInputStream(new FileInputStream(lnkFile))) {
            int ch;
            while ((ch = in.read()) != -1) {
                buf.append((char) ch);
            }
        }

        // Buscar el nombre del directorio
        char slash = File.separatorChar;
        String canonicalPath = null;
        int startPos = 0;
        while (canonicalPath == null) {
            // Each search starts one past the last position, so a match at index 0 is never found;
            // a match at index 0 or 1, or none at all, ends the search.
            startPos = buf.toString().indexOf(dirName, startPos+1);
            if (startPos < 2) {
                break;
            }
            // Scans backwards from two chars before the match for a path start: index 0, a doubled
            // separator as in a network path, or a letter followed by ':'.
            for (int i = startPos-2; i >= 0; i--) {
                if (i == 0
                        || buf.charAt(i) == slash
                                && buf.charAt(i+1) == slash
                        || Character.isLetter(buf.charAt(i))
                                && buf.charAt(i+1) == ':') {
                    // A NUL right after the start, such as after 'C:', becomes a separator, and
                    // the other NULs in the candidate are also turned into separators before the
                    // name is appended.
                    if (buf.charAt(i+2) == 0) {
                        buf.setCharAt(i+2, slash);
                    }
                    String buf2 = buf.substring(i, startPos);
                    buf2 = buf2.replace((char) 0, slash);
                    buf2 += dirName;
                    if ((new File(buf2)).isDirectory()) {
                        canonicalPath = buf2;
                        break;
                    }
                }
            }
            // Combined with the +1 in indexOf, the next search begins two chars past the previous
            // match.
            ++startPos;
        }
        if (canonicalPath == null) {
            throw new IOException("'"+lnkFile.getPath()+"' no es un enlace válido.\nEl nombre del enlace debe coincidir con el del directorio enlazado.");
        }
        return canonicalPath;
    }
}
