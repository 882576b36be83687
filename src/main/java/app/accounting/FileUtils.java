package app.accounting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import lib.util.Diagnostics;

/**
 * Retries absorb files briefly held open by other processes.
 */
public class FileUtils {

  /**
   * Intenta mover un archivo o directorio a un nuevo destino una cantidad de
   * 10 veces, con una espera de 100 ms entre intentos.
   */
  public static boolean move(File ofile, File nfile) {
    if (ofile.renameTo(nfile)) return true;
    // An existing destination is taken as final and is not retried.
    if (nfile.exists()) return false;
    for (int i = 0; i < 10; ++i) {
      try {
        Thread.sleep(100);
        if (ofile.renameTo(nfile)) return true;
      } catch (InterruptedException e) {
        // Ignorar
        Thread.currentThread().interrupt();
      }
    }
    return false;
  }

  /**
   * Intenta borrar un archivo o directorio una cantidad de 10 veces, con una
   * espera de 100 ms entre intentos. Un directorio que no está vacío no se
   * borra.
   */
  public static boolean delete(File file) {
    if (file.delete()) return true;
    // A file that vanished between calls reports false, not success.
    if (!file.exists()) return false;
    if (file.isDirectory()) {
      try (Stream s = Files.list(file.toPath())) {
        // A non-empty directory would never delete, so it is not retried.
        if (s.findFirst().isPresent()) return false;
      } catch (IOException e) {
        throw Diagnostics.toRuntimeException(e);
      }
    }
    for (int i = 0; i < 10; ++i) {
      try {
        Thread.sleep(100);
        if (file.delete()) return true;
      } catch (InterruptedException e) {
        // Ignorar
        Thread.currentThread().interrupt();
      }
    }
    return false;
  }
}
