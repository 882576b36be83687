package app.accounting;

import java.io.File;
import java.io.IOException;

/**
 * Borrado de una base de datos: elimina su directorio con todo lo que contiene.
 */
public final class DatabaseDropper {
    private DatabaseDropper() {}

    public static void dropDatabase(String dbName) throws IOException {
        File dbDir = new File(DatabasePaths.getDatabaseDirectory(dbName.toUpperCase()));
        deleteTree(dbDir);
    }

    private static void deleteTree(File file) throws IOException {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteTree(f);
            }
        }
        if (!FileUtils.delete(file)) {
            throw new IOException("No se ha podido borrar '" + file + "'.");
        }
    }
}
