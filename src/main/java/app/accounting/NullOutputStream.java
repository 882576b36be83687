/*
 * Output stream that discards every byte written to it.
 */
package app.accounting;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
  @Override
  public void write(int b){
  }
}
