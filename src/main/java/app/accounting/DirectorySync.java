/*
 * Checks a local directory against the list of entries the peer sends back, walking the two lists
 * side by side like a merge. The merge assumes both lists come in the same name order. A
 * FileScanner supplies both the local and the peer entries, and sync drives the loop. A name found
 * only locally is sent whole through copyFile, and a name found only on the peer is skipped. A
 * name found on both sides is sent as a diff through PageDiffer, but only when isChanged reports a
 * difference. Every step shares the same reader and writer, so the writes and reads must stay in
 * the order shown here.
 */
package app.accounting;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;

public final class DirectorySync {

  private final String path;
  private final String relativePath;
  private FileVisitor listener;
  private byte[] buffer = new byte[4096];
  private DataReader reader;
  private DataWriter writer;
  private File directory;
  private Set fileNames;
  private boolean force;

  public DirectorySync(DataReader reader, DataWriter writer, File directory, Set fileNames) {
    this.reader = reader;
    this.writer = writer;
    this.directory = directory;
    this.path = directory.getPath();
    assert path.startsWith(DataDirectory.getJarDir());
    // Cuts the jar directory prefix off the path and turns separators into '/'. For example, a jar
    // dir of "C:\app" and a path of "C:\app\data\db1" give "/data/db1".
    relativePath = path.substring(DataDirectory.getJarDir().length()).replace(File.separatorChar, '/');
    this.fileNames = fileNames;
    // Creates the directory together with any missing parent directories.
    if (!directory.exists()) {
      directory.mkdirs();
    }
  }

  /**
   * Because && binds tighter than ||, any size difference counts as a change. A different modified
   * time counts only for files that are not WAL segments, so a WAL segment whose size matches is
   * never resent.
   */
  private boolean isChanged(DatabaseFileEntry fileEntry, DatabaseFileEntry streamEntry) {
    assert fileEntry.file.equals(streamEntry.file);
    return fileEntry.validSize != streamEntry.validSize || fileEntry.modified != streamEntry.modified && !isWalFile(fileEntry);
  }

  /**
   * "db/wal/WAL_7.gz" matches, while "db/wal/WAL_7" and "db/WAL_7.gz" do not.
   */
  private boolean isWalFile(DatabaseFileEntry entry) {
    return entry.name.contains("/wal/WAL_") && entry.name.endsWith(".gz");
  }

  public void sync() throws IOException {
    // Tag 31 and the directory ask the peer (ReplicaServer) for its entries; each file sent carries
    // its size, which the peer has no other way to know.
    writer.writeTag(31);
    writer.writeString(relativePath);
    writer.flush();
    // One differ serves every changed file in this pass.
    var differ = new PageDiffer(relativePath);
    var scanner = createIterator();
    var fileEntry = scanner.nextFromFiles();
    var streamEntry = scanner.nextFromStream();
    // compareEntries sorts a finished side after everything else. When the stream runs out first,
    // each remaining local file gives -1 and is copied. When the local side runs out first, each
    // remaining stream entry gives 1 and is skipped.
    while (fileEntry != null || streamEntry != null) {
      var comparison = compareEntries(fileEntry, streamEntry);
      if (comparison < 0) {
        // El archivo no está en el stream: se copia entero.
        copyFile(fileEntry);
        fileEntry = scanner.nextFromFiles();
      } else {
        if (comparison > 0) {
          // El archivo del stream no existe en el directorio, se descarta.
          streamEntry = scanner.nextFromStream();
        } else {
          assert comparison == 0;
          if (isChanged(fileEntry, streamEntry)) {
            processFile(differ, fileEntry, streamEntry);
          }
          fileEntry = scanner.nextFromFiles();
          streamEntry = scanner.nextFromStream();
        }
      }
    }
    // An empty name ends the sync.
    writer.writeString("");
    writer.flush();
  }

  /**
   * Sends the name, the valid size and then exactly validSize bytes, in chunks of at most 4096
   * with a flush after each. Bytes past validSize are never sent. readFully throws EOFException if
   * the file is shorter than validSize. A file with 10000 valid bytes goes out as 4096, 4096 and
   * 1808.
   */
  private void copyFile(DatabaseFileEntry entry) throws IOException {
    try (var stream = new DataInputStream(new FileInputStream(entry.file))) {
      writer.writeString(entry.name);
      writer.writeLong(entry.validSize);
      var remaining = entry.validSize;
      while (remaining > 0L) {
        var leido = (int) Math.min(remaining, 4096);
        stream.readFully(buffer, 0, leido);
        writer.writeRawBytes(buffer, 0, leido);
        writer.flush();
        remaining -= leido;
      }
      // For PAGES.dat files the byte '\037' must come back from the reader before the next entry
      // is handled.
      if (entry.name.endsWith("PAGES.dat")) {
        reader.expectByte('\037');
      }
      if (remaining != 0L) {
        throw new IOException("El tamaño no coincide con lo leído.");
      }
    }
  }

  /**
   * Writes the same name and size header as copyFile, but leaves the body to the differ. The
   * differ gets random access to the file and also the reader, so it may exchange data with the
   * peer.
   */
  private void processFile(PageDiffer differ, DatabaseFileEntry fileEntry, DatabaseFileEntry streamEntry) throws IOException {
    writer.writeString(fileEntry.name);
    writer.writeLong(fileEntry.validSize);
    try (var file = new RandomAccessFile(fileEntry.file, "r")) {
      differ.writeDiff(reader, writer, fileEntry, streamEntry, file);
    }
  }

  /**
   * Names are ordered by String.compareTo. Both sides being null is an error, because sync leaves
   * its loop before that can happen.
   */
  private int compareEntries(DatabaseFileEntry fileEntry, DatabaseFileEntry streamEntry) {
    if (fileEntry != null && streamEntry != null) {
      return fileEntry.name.compareTo(streamEntry.name);
    }
    if (fileEntry == null && streamEntry == null) {
      throw new AssertionError();
    }
    if (fileEntry == null) {
      return 1;
    }
    if (streamEntry == null) {
      return -1;
    }
    throw new AssertionError();
  }

  /**
   * The scanner takes the listener and force values current at this moment, so setListener must be
   * called before sync for it to apply.
   */
  private FileScanner createIterator() {
    return new FileScanner(reader, writer, directory, fileNames, force, listener);
  }

  public void setListener(FileVisitor listener) {
    this.listener = listener;
  }
}
