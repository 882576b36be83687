/*
 * Upgrades a main database and each per-company database listed in its BDDATOS table, taking file
 * backups first when a pre-backup updater is given. The constructor splits the connection URL into
 * a base URL and the database name, so openConnection can reach a sibling database by appending
 * its name. run backs up the main database, applies beforeBackup on a fresh connection, then backs
 * up and updates each company database with perCompany. It finally removes the COMMIT key from the
 * update.txt marker that hasPendingCommit reads. A backup is only taken when update.txt exists and
 * no newer backup is present.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DatabaseUpdater implements lib.util.ThrowingRunnable
{
  private String baseUrl;
  private String databaseName;
  private Connection connection;
  private Credentials credentials;
  private VersionUpdater beforeBackup;
  private VersionUpdater perCompany;
  
  /**
   * Runs the update directly on the window's own connection, in the calling thread.
   */
  public static void runUpdate(ApplicationWindow mainWindow, VersionUpdater beforeBackup, VersionUpdater perCompany) throws SQLException
  {
    new DatabaseUpdater(mainWindow, mainWindow.getConnection(), beforeBackup, perCompany).run();
  }
  
  /**
   * Hands the updater to the window's logTo, which receives the runnable instead of it being run
   * here.
   */
  public static void runUpdateOn(ApplicationWindow mainWindow, Connection connection, VersionUpdater beforeBackup, VersionUpdater perCompany) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  {
    mainWindow.logTo(new DatabaseUpdater(mainWindow, connection, beforeBackup, perCompany));
  }
  
  /**
   * A missing update.txt, or an IllegalArgumentException while locating it, counts as no pending
   * commit; read failures surface as SQLException.
   */
  public static boolean hasPendingCommit() throws SQLException
  {
    try
    {
      File updateFile;
      try {
        updateFile = new File(DataDirectory.getJarDir() + "update.txt");
        if (!updateFile.exists()) {
          return false;
        }
      } catch (IllegalArgumentException e) {
        return false;
      }
      InputStream input = new BufferedInputStream(new FileInputStream(updateFile));
      // Tracks the primary failure so that a close error is attached as suppressed instead of
      // replacing it.
      Throwable primary = null;
      try {
        Properties properties = new Properties();
        properties.load(input);
        boolean pending = properties.getProperty("COMMIT") != null;
        
        return pending;
      }
      catch (Throwable thrown)
      {
        primary = thrown;throw thrown;
      } finally {
        if (input != null) { if (primary != null) try { input.close();
            } catch (Throwable closeError) { primary.addSuppressed(closeError);
            } else {
            input.close();
          }
        }
      }
    }
    catch (IOException e)
    {
      throw lib.util.Diagnostics.toSQLException(e);
    }
  }
  
  private DatabaseUpdater(ApplicationWindow mainWindow, Connection connection, VersionUpdater beforeBackup, VersionUpdater perCompany) throws SQLException
  {
    this.connection = connection;
    
    this.baseUrl = this.connection.getMetaData().getURL();
    // Splits at the last slash: for "base/MAIN", databaseName is "MAIN" and baseUrl is "base/",
    // slash included, so openConnection can append any sibling name.
    int nameStart = this.baseUrl.lastIndexOf('/') + 1;
    this.databaseName = this.baseUrl.substring(nameStart);
    this.baseUrl = this.baseUrl.substring(0, this.baseUrl.lastIndexOf('/') + 1);
    this.credentials = mainWindow.getCredentials();
    this.beforeBackup = beforeBackup;
    this.perCompany = perCompany;
  }
  

  @Override
  public void run()
  {
    // The outer catch lets checked exceptions escape the runnable signature through sneakyThrow.
    try {
    try
    {
      backupDatabase(this.databaseName);
      if (this.beforeBackup != null) {
        // Reopened because backupDatabase closes the connection it copied, which for the main
        // database is this.connection; backups only happen when beforeBackup is set, matching this
        // branch.
        this.connection = openConnection(this.databaseName);
        this.beforeBackup.runUpdateSafely(this.connection);
        this.connection.close();
        // After the pre-backup update the connection is closed and replaced, so the company loop
        // runs on a fresh connection with auto-commit off.
        this.connection = openConnection(this.databaseName);
      }
      Statement statement = this.connection.createStatement();Throwable primary = null;
      try {
        setSharedMode(this.connection);
        ResultSet companies = statement.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
        while (companies.next()) {
          // Example: main name "MAIN", ANYO 5 and EMPRESA 7 give "MAIN_5_7"; rows arrive ordered
          // by EMPRESA.
          String companyDatabase = this.databaseName + "_" + companies.getInt("ANYO") + "_" + companies.getInt("EMPRESA");
          backupDatabase(companyDatabase);
          Connection companyConnection = openConnection(companyDatabase);Throwable companyError = null;
          try {
            this.perCompany.runUpdateSafely(companyConnection);
            // runUpdateSafely may leave the connection closed, so shared mode is only set when it
            // is still open.
            if (!companyConnection.isClosed()) {
              setSharedMode(companyConnection);
            }
          }
          catch (Throwable thrown)
          {
            companyError = thrown;throw thrown;
          } finally {
            if (companyConnection != null) { if (companyError != null) try { companyConnection.close();
                } catch (Throwable closeError) { companyError.addSuppressed(closeError);
                } else {
                companyConnection.close();
              }
            }
          }
        }
        // The marker is cleared only after every company was processed; an exception in any
        // company skips this, so hasPendingCommit keeps returning true.
        clearCommitMarker();
      }
      catch (Throwable thrown)
      {
        primary = thrown;throw thrown;
      } finally {
        if (statement != null) if (primary != null) try { statement.close();
            } catch (Throwable closeError) { primary.addSuppressed(closeError);
            } else {
            statement.close();
          }
      }
    } catch (IOException e) {
      // Only IOException is converted here; every other throwable is rethrown unchanged through
      // sneakyThrow.
      throw lib.util.Diagnostics.toSQLException(e);
    }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  



  /**
   * Copies the named database to backup/NAME.bd4 under the jar directory, writing NAME.bd4_ first
   * and deleting the old backup only after the copy finishes, so a failed copy leaves the previous
   * backup in place. The temporary file is deleted in every case, and the connection used is
   * closed afterwards, including this.connection for the main database.
   */
  private void backupDatabase(String name)
    throws IOException, SQLException
  {
    // Without a pre-backup updater no backup is taken at all.
    if (this.beforeBackup == null)
      return;
    String jarDir = new File(DataDirectory.getJarDir()).getAbsolutePath();
    File backupDir = new File(jarDir, "backup");
    if ((!backupDir.exists()) && (!backupDir.mkdirs()))
      throw new SQLException("No se ha podido crear: " + backupDir);
    File backupFile = new File(backupDir, name + ".bd4");
    File tempFile = new File(backupDir, name + ".bd4_");
    // Skips when no update is pending or a backup was already written after update.txt last
    // changed.
    if (isBackupStale(backupFile))
      return;
    try {
      Connection source = this.databaseName.equals(name) ? this.connection : openConnection(name);
      Throwable primary = null;
      try {
        new DatabaseBackup(source, tempFile).run();
        FileUtils.delete(backupFile);
        if (!FileUtils.move(tempFile, backupFile)) {
          throw new SQLException("No se ha podido renombrar: " + tempFile);
        }
      }
      catch (Throwable thrown)
      {
        primary = thrown;throw thrown;
      } finally {
        if (source != null) { if (primary != null) try { source.close();
            } catch (Throwable closeError) { primary.addSuppressed(closeError);
            } else {
            source.close();
          }
        }
      }
    } finally {
      FileUtils.delete(tempFile);
    }
  }
  
  /**
   * Connects to a sibling database on the same server with the window's credentials, with
   * auto-commit off, leaving commits to the caller.
   */
  private Connection openConnection(String name) throws SQLException {
    Connection newConnection = client.jdbc.ConnectionFactory.connect(this.baseUrl + name, this.credentials
      .getUser(), this.credentials.getPassword());
    newConnection.setAutoCommit(false);
    return newConnection;
  }
  
  /** True when no update is pending or the backup is newer than the update marker file. */
  private boolean isBackupStale(File backupFile) { File updateFile = new File(DataDirectory.getJarDir() + "update.txt");
    if (!updateFile.exists())
      return true;
    // A pending update with no backup file means one must be taken.
    if (!backupFile.exists())
      return false;
    // Equal timestamps do not count as newer, so the backup is redone.
    return backupFile.lastModified() > updateFile.lastModified();
  }
  
  /**
   * Rewrites update.txt without the COMMIT key, keeping the other properties; the file is read and
   * closed before being reopened for writing, because FileOutputStream truncates it.
   */
  private void clearCommitMarker() throws SQLException {
    try {
      File updateFile;
      try {
        updateFile = new File(DataDirectory.getJarDir() + "update.txt");
        if (!updateFile.exists()) {
          return;
        }
      } catch (IllegalArgumentException e) {
        return;
      }
      Properties properties = new Properties();
      InputStream input = new BufferedInputStream(new FileInputStream(updateFile));Throwable primary = null;
      try {
        properties.load(input);
      }
      catch (Throwable thrown)
      {
        primary = thrown;throw thrown;
      } finally {
        if (input != null) if (primary != null) try { input.close();
            } catch (Throwable closeError) { primary.addSuppressed(closeError);
            } else {
            input.close();
          }
      }
      OutputStream output = new BufferedOutputStream(new FileOutputStream(updateFile));primary = null;
      try {
        properties.remove("COMMIT");
        properties.store(output, null);
      }
      catch (Throwable thrown)
      {
        primary = thrown;throw thrown;
      } finally {
        if (output != null) if (primary != null) try { output.close();
            } catch (Throwable closeError) { primary.addSuppressed(closeError);
            } else {
            output.close();
          }
      }
    } catch (IOException e) {
      throw lib.util.Diagnostics.toSQLException(e);
    }
  }
  
  /**
   * Executes SET SHARED MODE on the given connection, closing the statement even when the update
   * fails.
   */
  private static void setSharedMode(Connection target) throws SQLException
  {
    Statement statement = target.createStatement();Throwable primary = null;
    try {
      statement.executeUpdate("SET SHARED MODE");
    } catch (Throwable thrown) {
      primary = thrown;throw thrown;
    } finally { if (statement != null) if (primary != null) try { statement.close();
          } catch (Throwable closeError) { primary.addSuppressed(closeError);
          } else {
          statement.close();
        }
    }
  }
  
  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is unchecked and erased, so the original throwable propagates unchanged; the
    // declared return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
