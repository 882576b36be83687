/*
 * Joins the given change files, in array order, into one byte stream, opening each as plain or
 * gzip data and checking its two-byte header first. Reads drain the current file and move on when
 * it ends, so -1 comes only after the last file. Each switch clears the owner's session and table
 * maps, so they hold entries from one file at a time.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;

/**
 * <p>Read a list of change files one after another as a single stream. Every
 * file is checked for its magic number and version before being read.</p>
 */
class DataFileStream extends InputStream {

  private InputStream current;
  private int fileIndex;
  private File[] files;
  final WalChangeReader owner;

  DataFileStream(WalChangeReader owner, File[] files) throws IOException {
    this.owner = owner;
    this.files = files;
    Comparator fileComparator = (f1, f2) -> ((File)f1).getName().compareTo((String)f2);

    current = openNext();
  }

  @Override
  public int read() throws IOException {
    // On end of the current file, the loop opens the next, passing over files with only a header,
    // until a byte is read or no files remain.
    int b = current == null ? -1 : current.read();
    while (b == -1 && current != null) {
      current = openNext();
      b = current == null ? -1 : current.read();
    }
    return b;
  }
  @Override
  public int read(byte[] buffer, int offset, int len) throws IOException {
    int reads = current == null ? -1 : current.read(buffer, offset, len);
    while (reads == -1 && current != null) {
      current = openNext();
      reads = current == null ? -1 : current.read(buffer, offset, len);
    }
    return reads;
  }

  private InputStream openNext() throws IOException {
    InputStream input;
    // Closing first keeps at most one file open; the owner's maps are cleared even when no file is
    // left.
    close();
    owner.sessionsByTx.clear();
    owner.tablesById.clear();
    if (fileIndex >= files.length)
      return null;
    String name = files[fileIndex].getName();
    InputStream fileInput = new FileInputStream(files[fileIndex]);
    if (name.endsWith(".gz"))
      input = new BufferedInputStream(new GZIPInputStream(fileInput));
    else if (name.endsWith(".dat"))
      input = new BufferedInputStream(fileInput);
    else
      throw new AssertionError();
    if (3028 != readShort(input))
      throw new IOException("Número mágico erróneo.");
    if (3 != readShort(input))
      throw new IOException("Versión errónea.");
    // The index advances only after both header checks pass.
    ++fileIndex;
    return input;
  }

  private int readShort(InputStream input) throws IOException {
    int c1 = input.read(), c2 = input.read(), sh;

    // The OR is negative if either read hit end of stream. Bytes are big-endian: 1 then 2 give
    // 258.
    if ((c1 | c2) < 0)
      throw new EOFException();
    sh = (c1 << 8) + c2;
    return sh;
  }

  final boolean isOpen() {
    return current != null;
  }

  @Override
  public void close() throws IOException {
    if (current != null) {
      current.close();
      current = null;
    }
  }
}
