/*
 * Takes an OS file lock on BD4.lock in the base directory, serialised by a static ReentrantLock.
 * It also queues a shutdown task that closes the stream and deletes the file when locking
 * succeeded. The assertion expects tryAcquire to run only once per process.
 */
package app.accounting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bloquea la base de datos poniendo el fichero "BD4.lock" en el directorio base.
 */
public final class DatabaseLock {
    private static final File lockFile = new File(DatabasePaths.getBaseDirectory() + "BD4.lock");
    private static final Lock monitor = new ReentrantLock();
    private static FileOutputStream lockStream;
    private static FileLock fileLock;
    private static Boolean locked;

    /** Devuelve true si consigue el bloqueo o si el fichero de bloqueo no existe. */
    public static boolean tryAcquire() {
        monitor.lock();
        try {
            assert locked == null;
            try {
                // Opening or locking errors are swallowed, leaving fileLock null; the existence
                // test below then decides the result.
                if (lockStream == null) {
                    lockStream = new FileOutputStream(lockFile);
                }
                if (fileLock == null) {
                    fileLock = lockStream.getChannel().tryLock();
                }
            } catch (Exception e) {
                // Ignorado
            }

            // True when the OS lock was obtained, or when the lock file does not exist at all, for
            // example because it could not be created.
            locked = !lockFile.exists() || fileLock != null;

            // A shutdown task is queued on each call, whether or not the lock was obtained.
            ShutdownQueue.pushLast(() -> {
                try {
                    if (lockStream != null) {
                        lockStream.close();
                    }
                } catch (IOException e1) {
                    // Ignore
                }

                // The file is deleted only when this process reported holding the lock, so a file
                // held by another process is left in place.
                if (locked) {
                    FileUtils.delete(lockFile);
                }

            });

            return locked;
        } finally {
            monitor.unlock();
        }
    }
}
