package app.accounting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.util.Mutex;
import lib.util.MutexGuard;

public final class UpdateManager {
    private static final String basePath = DataDirectory.getJarName();
    private static final String jarDir;
    private static final long version;
    private static boolean updatePending = false;

    static {
        String dir = "";
        long modified = 0;
        // With no jar name, jarDir stays "", version stays 0 and the update flag stays false.
        if (basePath != null) {
            dir = DataDirectory.getJarDir();
            modified = DataDirectory.getJarModified();
            updatePending = true;
        }
        jarDir = dir;
        version = modified;
    }

    /**
     * Lee del origen el nombre y la fecha del jar del cliente y, si el jar local
     * es al menos 2 segundos más reciente, lo envía al destino; si no, envía 0.
     *
     * <br>Si perms es mayor que 10 el jar se envía en bloques de 12K con la
     * marca 27 y la longitud, esperando la marca 27 del origen tras cada bloque.
     */
    public static void streamJarUpdate(DataReader dataSource, DataWriter dataSink, int perms) throws IOException {
        boolean isSmart = perms > 10;
        String jarName = dataSource.readString();
        long jarTime = dataSource.readLong();
        File jarFile = new File(jarDir + jarName + ".jar");
        long fileTime = jarFile.lastModified();
        // Tag 23 precedes the reply in every case.
        dataSink.writeTag(23);
        // Sends 0 when the jar lies outside jarDir, is missing, is less than 2000 ms newer than
        // the client's, or is the running jar at the client's same time.
        if (!isInsideJarDir(jarFile) || !jarFile.exists() || fileTime - jarTime < 2000 || jarName.equals(basePath) && jarTime == version) {
            dataSink.writeLong(0);
        } else {
            // Without chunking, 1K blocks go out raw and the receiver must rely on the length sent
            // first.
            int blockSize = isSmart ? 12*1024 : 1024;
            byte[] buffer = new byte[blockSize];
            try (FileInputStream reader = new FileInputStream(jarFile)) {
                dataSink.writeLong(fileTime);
                dataSink.writeLong(jarFile.length());
                dataSink.flush();
                int bytesRead;
                while ((bytesRead = reader.read(buffer)) != -1) {
                    if (isSmart) {
                        dataSink.writeTag(27);
                        dataSink.writeInt(bytesRead);
                    }
                    dataSink.writeRawBytes(buffer, 0, bytesRead);
                    dataSink.flush();
                    if (isSmart) {
                        // Waits for the receiver's mark 27 before the next block.
                        skipProgressMarks(dataSource);
                    }
                }
                if (isSmart) {
                    dataSink.writeTag(27);
                    // Length -1 ends the chunked stream for the receiver.
                    dataSink.writeInt(-1);
                    dataSink.flush();
                }
            }
        }
    }

    /** Devuelve true si el fichero está dentro del directorio del jar. */
    private static boolean isInsideJarDir(File file) throws IOException {
        String base = new File(jarDir.isEmpty() ? "." : jarDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Canonical paths resolve "..". The trailing separator stops "/a/jars2" matching base
        // "/a/jars".
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /** Lee hasta la marca 27, admitiendo solo ceros antes de ella. */
    static void skipProgressMarks(DataReader dataSource) throws IOException {
        int tag;
        while ((tag = dataSource.readUnsignedByte()) != 27) {
            // Only zeros may precede the mark. Any other byte throws.
            if (tag != 0) {
                throw new IOException("Dato inesperado: "+tag);
            }
        }
    }

    /** Devuelve el indicador de actualización y lo desactiva. */
    public static boolean consumeUpdateFlag() {
        try (MutexGuard csl = lockFactory.acquire()) {
            // Returns true at most once per process.
            boolean isUpdatePending = updatePending;
            updatePending = false;
            return isUpdatePending;
        }
    }

    /**
     * Initialised during class loading, after the static block, before any method can run.
     */
    private static final Mutex lockFactory = new Mutex();

    /**
     * Envía el nombre y la fecha del jar al stream.
     */
    public static void sendVersionInfo(DataWriter dataSink) throws IOException {
        try (MutexGuard csl = lockFactory.acquire()) {
            dataSink.writeString(basePath);
            dataSink.writeLong(version);
        }
    }

    /**
     * Recibe una actualización, la graba junto al jar y termina el programa.
     */
    public static void applyUpdate(DataReader dataSource, DataWriter dataSink) throws IOException {
        try (MutexGuard csl = lockFactory.acquire()) {
            long updateModified = dataSource.readLong();
            // 0 is the sender's "no update" reply.
            if (updateModified != 0) { // Hay actualización
                File updateFile = new File(jarDir + basePath + "_update.jar");
                long appSize = dataSource.readLong();
                // ChunkedInputStream expects the chunked form, so the sender must be using blocks
                // with mark 27.
                ChunkedInputStream zipApp = new ChunkedInputStream(dataSource, dataSink);
                int byte1 = zipApp.read();
                int byte2 = zipApp.read();
                // Zip files start with "PK". Both bytes are already consumed, so they are written
                // back first.
                if (byte1 != 'P' || byte2 != 'K') { // Cabecera de fichero zip
                    throw new IOException("Número mágico erróneo en la actualización.");
                }

                writeUpdateFile(appSize, zipApp, byte1, byte2, updateFile);

                updateFile.setLastModified(updateModified);

                restartAfterUpdate();
            }
        }
    }

    private static void writeUpdateFile(long appSize, ChunkedInputStream zipApp, int byte1, int byte2, File updateFile) throws IOException {
        long byteCount = appSize;
        long startTime = System.currentTimeMillis();
        byte[] buffer = new byte[12*1024];
        try (FileOutputStream fos = new FileOutputStream(updateFile)) {
            // Escribir el número mágico
            fos.write(byte1);
            fos.write(byte2);
            // appSize includes the two header bytes: 30000 leaves 29998 to receive.
            byteCount -= 2;

            // Recibir el jar entero
            int bytesRead;
            while ((bytesRead = zipApp.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);

                // Cada 1 segundo..
                byteCount -= bytesRead;
                long currentTime = System.currentTimeMillis();
                // Progress is printed at most once a second.
                if (currentTime - startTime > 1000) {
                    startTime = currentTime;
                    printProgress(appSize - byteCount);
                }
            }
            // A total that differs from appSize fails, leaving the file as written.
            if (byteCount != 0) {
                throw new IOException("No se ha obtenido la actualización.");
            }
        } finally {
            // Runs even on failure, so the last line always shows the full size.
            printProgress(appSize);
        }
    }

    private static void printProgress(long bytesReceived) {
        long kilobytes = bytesReceived/1024;
        System.out.println("Descargando Actualización: "+kilobytes+" K");
    }

    private static void restartAfterUpdate() {
        try {
            Dialogs.showMessage(null, "Actualización", "Se ha descargado una actualización del programa.\n\nVuelva a ejecutar el programa para completar el proceso.", " Aceptar ", Dialogs.DEFAULT_OPTION);
            // Exits with 0 after the dialog, or -1 if the dialog throws. The update lock is never
            // released, since the process ends here.
            System.exit(0);
        } catch (Exception e) {
            System.exit(-1);
        }
    }

}
