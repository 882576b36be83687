/*
 * Reads a file line by line. Without latin1 it reads characters through a FileReader in the
 * platform default charset; with latin1 it reads bytes, each mapped through Cp437.toLatin1.
 * Carriage returns are dropped, and lines end at '\n'.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * <p>Lector de líneas de un archivo. Al cerrar el objeto actual se cierra el
 * objeto <code>Reader</code> o <code>InputStream</code> interno. Este objeto no
 * es accesible desde el exterior.</p>
 */
public class LineReader implements AutoCloseable {
  private Reader reader;
  private InputStream stream;
  private StringBuilder buffer;
  private boolean eof = false;

  public LineReader(String fileName, boolean latin1) throws FileNotFoundException {
    if (latin1) {
      stream = new BufferedInputStream(new FileInputStream(fileName));
    } else {
      reader = new BufferedReader(new FileReader(fileName));
    }
    buffer = new StringBuilder();
  }

  /**
   * Returns null both for an empty line and at end of input. After the end, the next call returns
   * null once more if the last line lacked '\n', then throws EOFException. For example, "a\nb"
   * gives "a", "b", null, EOFException, and "a\n" gives "a", null, EOFException.
   */
  public String readLine() throws IOException {
    if (eof) {
      if (buffer.length() > 0) {
        buffer.setLength(0);
        return null;
      }
      throw new EOFException();
    }

    buffer.setLength(0);
    for (;;) {
      int c = stream == null ? reader.read() : stream.read();
      switch (c) {
        case -1: eof = true; // fall through
        case '\n': return buffer.length() == 0 ? null : buffer.toString();
        case '\r': break;
        default: buffer.append((char)(stream == null ? c : Cp437.toLatin1(c)));
      }
    }
  }

  @Override
  public void close() throws IOException {
    if (reader != null) {
      reader.close();
      reader = null;
    }
    if (stream != null) {
      stream.close();
      stream = null;
    }
    buffer = null;
  }
}
