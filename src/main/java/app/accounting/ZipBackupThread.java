package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Hebra para realizar en un fichero .zip la copia de seguridad.
// Además de comprimir, omite archivos temporales y de bloqueo.
public class ZipBackupThread extends Thread implements FilenameFilter {

  private File target;
  private SafeLabel progressLabel;
  private Runnable onFinish;
  private String baseDir;
  private ZipOutputStream zipOut;
  private Throwable error;
  /**
   * A single buffer is reused for every file, which is fine because only this thread uses it.
   */
  private byte[] buffer = new byte[4096];
  /**
   * Starts at 0, so the first progress report is always shown.
   */
  private long lastProgressTime;

  public ZipBackupThread(File target,SafeLabel progressLabel) {
    this.target = target;
    this.progressLabel = progressLabel;
    baseDir = DataDirectory.getJarDir();
  }

  public void setOnFinish(Runnable onFinish) {
    this.onFinish = onFinish;
  }

  // Ejecuta la hebra.
  @Override
  public void run() {
    try {
      openZip();
      try {
        addDirectory(new File(baseDir));
      } finally {
        // The zip is closed even when adding files fails, so the output file is not left open.
        zipOut.close();
      }
    } catch (AssertionError|Exception ex) {
      error = ex;
    } finally {
      // onFinish runs on this worker thread whether the backup succeeds or fails, so callers must
      // hand UI work over to the event queue.
      if (onFinish != null) {
        onFinish.run();
      }
    }
  }

  // Excepción en caso de error.
  // Es null si no hay error.
  public Throwable getError() {
    return error;
  }

  // Crea el archivo .zip
  private void openZip() throws FileNotFoundException {
    reportProgress("");
    zipOut = new ZipOutputStream(new BufferedOutputStream(
      new FileOutputStream(target))
    );
  }

  // Devuelve si se acepta el archivo en la copia de seguridad.
  @Override
  public boolean accept(File dir,String name) {
    // No copiar archivos de bloqueo ni archivos temporales.
    String downName = name.toLowerCase();
    // Files ending in .i and the bd4.ok and bd4.lock markers are left out. The same filter applies
    // to directory names.
    return
      !(
        downName.endsWith(".i")
        || downName.equals("bd4.ok")
        || downName.equals("bd4.lock")
      );
  }

  // Comprime el contenido del directorio.
  private void addDirectory(File dir) throws IOException {
    reportProgress(dir.getPath());
    assert dir.isDirectory();

    for (File child: dir.listFiles(this)) {
      if (child.isDirectory()) {
        addDirectory(child);
      } else {
        addFile(child);
      }
    }
  }

  // Comprime el fichero.
  private void addFile(File file) throws IOException {
    String path = file.getPath();
    assert path.startsWith(baseDir);
    // Entry names are relative to the program directory, for example baseDir + "data/x.db" gives
    // "data/x.db".
    path = path.substring(baseDir.length());
    reportProgress(path);

    ZipEntry entry = new ZipEntry(path);
    entry.setTime(file.lastModified());
    zipOut.putNextEntry(entry);
    try (
      InputStream input = new BufferedInputStream(
        new FileInputStream(file)
      )
    ) {
      int size = 0;
      int read;
      while ((read = input.read(buffer)) >= 0) {
        size += read;
        zipOut.write(buffer,0,read);
        // size is an int, so a file of 2 GiB or more makes the shown size overflow; only the label
        // is affected.
        reportProgress(path + "    " + (size / 1024) + " K");
      }
    }
    zipOut.closeEntry();
  }

  // Notifica el progreso actual.
  private void reportProgress(String path) {
    long time = System.currentTimeMillis();
    // The label is updated at most about three times a second, so most intermediate paths are
    // never shown.
    if (time - lastProgressTime > 333) {
      if (path.startsWith(baseDir)) {
        path = path.substring(baseDir.length());
      }
      lastProgressTime = time;
      progressLabel.setText("Comprimiendo... " + path);
    }
  }
}
