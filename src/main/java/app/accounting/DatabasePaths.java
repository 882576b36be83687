/*
 * Resolves the base directory and each database's directory from names such as "12/NAME" or
 * "NAME", turns jdbc:bd4 URLs into such names and validates them. A database directory may be a
 * real folder, a '.lnk' shortcut resolved by ShortcutResolver, or a '.inst' entry moved into
 * place; a '.bd4' file beside it also counts as existing. The BD4.ok marker inside a directory
 * takes its timestamp from the storage files.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;

public final class DatabasePaths {
    /** Devuelve el camino del directorio base. */
    public static String getBaseDirectory() {
        // A 'home' folder under the jar directory becomes the base when present; getJarDir is
        // joined with 'home' without adding a separator.
        String path = DataDirectory.getJarDir();
        File dir = new File(path + "home");
        if (dir.isDirectory() && dir.exists()) {
            path = dir.getPath() + File.separator;
        }
        return path;
    }

    public static String getDatabaseDirectory(String databaseName) throws IOException {
        // Names use '/' between the numeric prefix and the basename, so it is mapped to the
        // platform separator before any path is built.
        databaseName = databaseName.replace('/', File.separatorChar);
        File dirFile = new File(getBaseDirectory() + databaseName);
        if (!dirFile.exists()) {
            File lnkFile = new File(getBaseDirectory() + databaseName + ".lnk");
            if (lnkFile.exists()) {
                dirFile = new File(ShortcutResolver.resolveShortcut(lnkFile));
            }
        }

        // A '.inst' entry is moved to the directory name only when neither a folder nor a shortcut
        // target exists.
        if(!dirFile.exists()){
            File lnkFile = new File(getBaseDirectory() + databaseName + ".inst");
            if (lnkFile.exists()) {
                FileUtils.move(lnkFile, dirFile);
            }
        }

        File bd4File = new File(DatabasePaths.getBaseDirectory() + databaseName + ".bd4");
        // With only the '.bd4' file present, the returned directory path may not exist on disk.
        if (!dirFile.exists() && !bd4File.exists()) {
            throw new NoSuchDatabaseException(databaseName);
        }
        return dirFile.getPath() + File.separator;
    }

    public static String parseDatabaseName(String url) {
        if (!url.startsWith("jdbc:bd4://")) throw new RuntimeException("URL incorrecta: "+url);
        int i = url.lastIndexOf('/');
        int j = url.lastIndexOf('/', i - 1);
        String directoryPrefix = url.substring(j + 1, i);
        if (directoryPrefix.length() > 0) {
            if (directoryPrefix.indexOf(':') != -1) {
                directoryPrefix = "";
            } else {
                // Asegurar que es un número sin '+' ni '0' delante
                for (int k = 0; k < directoryPrefix.length(); k++) {
                    if (!Character.isDigit(directoryPrefix.charAt(k))) {
                        throw new RuntimeException("URL incorrecta: "+url);
                    }
                }
                // Comparing with the parsed value rejects leading zeros, since '012' prints back
                // as '12'; digits beyond int range make parseInt throw NumberFormatException.
                if (!directoryPrefix.equals(Integer.toString(Integer.parseInt(directoryPrefix)))) {
                    throw new RuntimeException("URL incorrecta: "+url);
                }
                directoryPrefix += '/';
            }
        }
        return directoryPrefix + url.substring(i + 1);
    }

    /**
     * Obtiene el prefijo numérico de directorio del nombre (con la barra final)
     * o la cadena vacía si no lo tiene.
     */
    public static String getDirPrefix(String databaseName) {
        validateName(databaseName);
        // With no slash, indexOf gives -1 and substring(0, 0) is empty; 'NAME' yields '' and
        // '3/NAME' yields '3/'.
        return databaseName.substring(0, databaseName.indexOf('/') + 1);
    }

    /** Valida el nombre; eleva una excepción si no es válido. */
    public static void validateName(String databaseName) {
        // At most one '/' is allowed, the part before it must be a canonical decimal int, and each
        // basename character a letter, digit or '_'. '/NAME' passes the digit loop but
        // parseInt("") then throws NumberFormatException; an empty name or basename passes.
        int slashPos = databaseName.indexOf('/');
        if (slashPos != -1) {
            if (databaseName.indexOf('/', slashPos + 1) != -1) {
                throw invalidNameException(databaseName);
            }
            // Asegurar que es un número sin '+' ni '0' delante
            for (int k = 0; k < slashPos; k++) {
                if (!Character.isDigit(databaseName.charAt(k))) {
                    throw invalidNameException(databaseName);
                }
            }
            String buf = databaseName.substring(0, slashPos);
            if (!buf.equals(Integer.toString(Integer.parseInt(buf)))) {
                throw invalidNameException(databaseName);
            }
        }
        // Validate basename
        for (int k = slashPos + 1; k < databaseName.length(); k++) {
            char c = databaseName.charAt(k);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                throw invalidNameException(databaseName);
            }
        }
    }

    private static RuntimeException invalidNameException(String databaseName) {
        return new RuntimeException("'" + databaseName + "' no es un nombre válido de base de datos.");
    }

    public static boolean isDatabase(String databaseName) {
        try {
            // Any exception, including a failed shortcut resolution, counts as not a database.
            getDatabaseDirectory(databaseName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static File okMarkerFile(String dir) {
        return new File(dir, "BD4.ok");
    }

    public static void markReady(String dir) {
        try {
            File bd4ok = okMarkerFile(dir);
            // The marker takes the time of the first storage file found by lastModifiedOf; IO
            // errors leave it as is.
            long lastMod = lastModifiedOf(dir);
            bd4ok.createNewFile();
            bd4ok.setLastModified(lastMod);
        } catch (IOException e) {
            // Ignorado
        }
    }

    public static boolean isReadOnly(String dir) {
        File bd4ok = okMarkerFile(dir);
        // If the marker exists and is not writable, this is true without further steps; otherwise
        // FileUtils.delete runs on the marker, so this check can remove it, and the result is
        // false only when that delete reports false and no marker remains.
        return bd4ok.exists() && !bd4ok.canWrite()
            || FileUtils.delete(bd4ok) || bd4ok.exists();
    }

    public static boolean hasOkMarker(String dir) {
        return okMarkerFile(dir).exists();
    }

    /**
     * Checks WAL.dat, then PAGES.map, then PAGES.dat, and returns the time of the first that
     * exists, not the latest; 0 when none exist.
     */
    public static long lastModifiedOf(String dir) {
        File wal;
        if ((wal = new File(dir, "WAL.dat")).exists()) {
            return wal.lastModified();
        }
        File pagesMap;
        if ((pagesMap = new File(dir, "PAGES.map")).exists()) {
            return pagesMap.lastModified();
        }
        File pagesDat;
        if ((pagesDat = new File(dir, "PAGES.dat")).exists()) {
            return pagesDat.lastModified();
        }
        return 0;
    }

    public static boolean hasStorageFiles(String dir) {
        // Unlike lastModifiedOf, PAGES.dat on its own does not count here.
        return new File(dir, "PAGES.map").exists()
                || new File(dir, "WAL.dat").exists();
    }
}
