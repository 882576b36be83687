package app.accounting;

import java.io.Closeable;
import java.io.IOException;

/**
 * Each cell of a row is emitted in turn (emitBlank for an empty one); endRow ends the row.
 */
public interface Channel extends Closeable {
  void emitBlank() throws IOException;
  void emit(Object value) throws IOException;
  void endRow() throws IOException;
}
