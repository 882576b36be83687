package app.accounting;

import java.io.Closeable;
import java.io.IOException;

/**
 * Each datagram is emitted between begin and commit.
 */
public interface Channel extends Closeable {
  void begin() throws IOException;
  void emit(Object datagram) throws IOException;
  void commit() throws IOException;
}
