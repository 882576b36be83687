package app.accounting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Recorre a la vez los ficheros de un directorio (con sus subdirectorios, en orden de nombre) y las
 * entradas que envía el otro extremo (cada una precedida de true, y false al final), ambas como
 * DatabaseFileEntry con el nombre relativo al directorio del jar.
 */
final class FileScanner {
    private final DataReader reader;
    private final String root;
    private final ArrayList<File> files = new ArrayList<>();
    private final Set fileNames;
    private final boolean force;
    private final FileVisitor listener;
    private int next;
    /** Entradas del otro extremo, leídas todas a la primera petición (las envía de una vez). */
    private java.util.ArrayDeque<DatabaseFileEntry> streamEntries;

    FileScanner(DataReader reader, DataWriter writer, File directory, Set fileNames, boolean force,
            FileVisitor listener) {
        this.reader = reader;
        String jarDir = DataDirectory.getJarDir();
        // root never ends in a separator, whatever getJarDir returns.
        this.root = jarDir.endsWith(File.separator) ? jarDir.substring(0, jarDir.length() - 1) : jarDir;
        this.fileNames = fileNames;
        this.force = force;
        this.listener = listener;
        collect(directory);
        // Paths are compared with '/' as separator, so the order does not depend on the platform.
        files.sort((a, b) -> a.getPath().replace(File.separatorChar, '/')
                .compareTo(b.getPath().replace(File.separatorChar, '/')));
    }

    private void collect(File dir) {
        File[] content = dir.listFiles();
        // listFiles gives null for an unreadable directory, which is then treated as empty.
        if (content == null) return;
        Arrays.sort(content);
        for (File f : content) {
            if (f.isDirectory()) collect(f);
            else if (f.isFile() && (force || fileNames == null || fileNames.contains(f.getName()))) files.add(f);
        }
    }

    /** Siguiente fichero local, o null al terminar; el oyente puede descartarlo. */
    DatabaseFileEntry nextFromFiles() throws IOException {
        while (next < files.size()) {
            File f = files.get(next++);
            // A file removed since the listing is skipped, as is one the listener refuses.
            if (!f.exists() || listener != null && !listener.run(f)) continue;
            return new DatabaseFileEntry(root, f);
        }
        return null;
    }

    /** Siguiente entrada del otro extremo, o null al terminar. */
    DatabaseFileEntry nextFromStream() throws IOException {
        if (streamEntries == null) {
            streamEntries = new java.util.ArrayDeque<>();
            while (reader.readBoolean()) streamEntries.add(new DatabaseFileEntry(root, reader));
        }
        return streamEntries.poll();
    }
}
