package app.accounting;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Operations on a set of stored files.
 */
public interface SessionBackend {
  boolean isAdminEnabled();
  void sync();
  void clear();
  public byte[] read(String fileName);
  public boolean exists(String fileName);
  public void delete(File file);
  public void rename(File file);

  /**
   * Runs the task asynchronously and returns its Future.
   */
  public Future submit(Runnable runnable);
}
