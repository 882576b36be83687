/*
 * Wraps AutoCloser so that close() declares only IOException. Anything the superclass close throws
 * is converted by Diagnostics.toIOException.
 */
package app.accounting;

import java.io.IOException;

import lib.util.AutoCloser;
import lib.util.Diagnostics;

/** Extensión de AutoCloser cuyo close() sólo lanza IOException.
  */
public class CloseGuard extends AutoCloser
{
  public CloseGuard()
  {
    super();
  }
  
  public CloseGuard(AutoCloseable auto)
  {
    super(auto);
  }
  
  @Override
  public void close() throws IOException
  {
    try { super.close(); }
    catch (Throwable e) { throw Diagnostics.toIOException(e); }
  }
}
