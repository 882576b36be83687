package app.accounting;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Operations a database session offers to its JDBC client connection.
 */
public interface SessionBackend {
  boolean isAdminEnabled();
  void beginNested();
  void endNested();
  public byte[] getUserHash(String user);
  public boolean exists(String fileName);
  public void delete(File file);
  public void upload(File file);

  /**
   * Runs the task asynchronously and returns its Future.
   */
  public Future submit(Runnable runnable);
}
