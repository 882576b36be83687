/*
 * Runs a daily or on-demand backup of the database folders under the base directory, using
 * settings read from backup.txt. schedule cancels any existing DailyTimer and installs a new one
 * that fires a BackupScheduler instance, while runNow hands an instance to Tasks.execute; both
 * paths end in run. run first initializes pending sessions, then checkpoints each database and
 * collects the names whose checkpoint returned false. It then runs the caller's task and copies
 * every outdated database into backupPath, logging to backup.log there. The static fields are
 * shared by all instances, and the running flag, checked under the mutex, keeps two runs from
 * overlapping.
 */
package app.accounting;

import client.jdbc.ClientConnection;
import client.jdbc.LDriver;
import client.jdbc.SqlSession;
import client.jdbc.XDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import lib.util.Tasks;
import lib.util.DailyTimer;
import lib.util.Diagnostics;
import lib.util.LockHandle;
import lib.util.Alerts;
import lib.util.Mutex;
import lib.util.XDate;
import lib.util.XTime;

public final class BackupScheduler
  implements Runnable {

  /**
   * Root of all database folders; isBd4Dir and isOutdated require every candidate path to start
   * with it, and an empty value makes listDatabases scan "./" instead.
   */
  private static final String baseDir = DatabasePaths.getBaseDirectory();

  /**
   * Set by the most recent schedule call; runNow reuses whatever values are here at that moment.
   */
  private static String backupPath;
  private static DailyTimer timer;
  /**
   * Day count handed to cleanWal; null when WALDAYS is absent or empty.
   */
  private static Integer walDays;
  /**
   * Read and written only while holding lock, so a trigger arriving during a run sees true and
   * returns.
   */
  private static boolean running;
  private static final Mutex lock = new Mutex();

  private final Runnable task;
  private final Runnable onFinish;
  /**
   * True only for runNow instances; passed to DatabaseBackup.setVerbose.
   */
  private boolean immediate;

  private BackupScheduler(boolean immediate, Runnable task, Runnable onFinish) {
    this.immediate = immediate;
    this.task = task;
    this.onFinish = onFinish;
  }

  /**
   * Uses the backupPath and walDays left by the last schedule call rather than rereading the
   * config.
   */
  public static void runNow(Runnable task, Runnable onFinish) {
    Tasks.execute(new BackupScheduler(true, task, onFinish));
  }

  /**
   * Calling this again reloads backup.txt and replaces the timer. If PATH or TIME is missing or
   * blank, the old timer is still cancelled and no new one is created. A WALDAYS value that
   * Integer.valueOf cannot parse throws NumberFormatException before that check.
   */
  public static void schedule(Runnable task, Runnable onFinish) {
    try (LockHandle lk = lock.acquire()) {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      Properties properties = loadConfig();
      backupPath = properties.getProperty("PATH");
      final String time = properties.getProperty("TIME");
      String days = properties.getProperty("WALDAYS");
      walDays = days == null || days.length() == 0 ? null : Integer.valueOf(days);
      if (backupPath == null ||
          backupPath.trim().length() <= 0 ||
          time == null ||
          time.trim().length() <= 0) {
        System.out.println("Backup no programado.");
        return;
      }
      try {
        BackupScheduler scheduler = new BackupScheduler(false, task, onFinish);
        timer = new DailyTimer();
        timer.schedule(new XTime(time), scheduler);
        System.out.println("Backup a las " + time + " h");
        System.out.println("Destino: " + backupPath);
        if (walDays != null) {
          System.out.println("Guardar WAL " + walDays + " días.");
        }
      } catch (Exception ex) {
        Diagnostics.printError(ex);
      }
    }
  }

  /**
   * A missing or unreadable backup.txt yields empty Properties, which schedule treats as "not
   * scheduled".
   */
  public static Properties loadConfig() {
    Properties properties = new Properties();
    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(baseDir + "backup.txt"))) {
      properties.load(inputStream);
    } catch (IOException ex) {
      // no readable config file: no backup settings
    }
    return properties;
  }

  @Override
  public void run() {
    // Check and set happen in one locked block so exactly one caller proceeds; a rejected caller
    // returns without running onFinish.
    try (LockHandle lk = lock.acquire()) {
      if(running){
        return;
      }
      running = true;
    }
    boolean modified = false;
    // FileOutputStream is opened without append, so each run replaces the previous log.
    File logFile = new File(backupPath, "backup.log");
    try {
      try (PrintStream logOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)), false, "windows-1252")) {
        logWithTimestamp(logOut, "Inicio:  ");
        logOut.flush();
        // Length after the header is flushed; the finally block compares it with the later length
        // to see whether any step wrote to the log, which decides whether the log file is shown in
        // an alert.
        long len = logFile.length();
        try {
          runPendingTasks(logOut);
          // The set of names whose checkpoint returned false travels to backupAll, where it marks
          // those databases for a checkpoint during the copy.
          Set checkpointDbs = checkpoint(logOut);
          task.run();
          backupAll(logOut, immediate, checkpointDbs);
        } finally {
          logOut.flush();
          modified |= len != logFile.length();
          logWithTimestamp(logOut, "   Fin:  ");
        }
      }
    } catch (AssertionError | Exception ex) {
      String errorText = ex.toString();
      System.out.println(errorText);
      Alerts.show("Backup", errorText);
    } finally {
      if (modified) {
        Alerts.show("Backup", logFile);
      }
      onFinish.run();
      try (LockHandle lk = lock.acquire()) {
        running = false;
      }
    }
  }

  /**
   * A session that fails to initialize has its stack trace written to the log, and the loop moves
   * on to the next one.
   */
  private void runPendingTasks(PrintStream log) {
    Iterator iter = XDriver.getTasks();
    while (iter.hasNext()) {
      try {
        SqlSession session = (SqlSession) iter.next();
        session.initialize();
      } catch (AssertionError | Exception ex) {
        ex.printStackTrace(log);
      }
    }
  }

  /**
   * Walks databases in name order. A top-level folder with a numeric name is a group whose
   * non-numeric children are opened as "group/child", while any other accepted folder is opened by
   * its own name. An exception aborts the rest of the walk, but the names collected so far are
   * still returned.
   */
  private Set checkpoint(PrintStream log) {
    System.out.println("Inicio check point");
    FileFilter filter = BackupScheduler::acceptDatabase;
    Set checkpoints = new HashSet();
    try {
      for (File file : listDatabases(filter)) {
        if (isNumericName(file)) {
          String id = file.getName();
          for (File entry : listSorted(file, filter)) {
            if (!isNumericName(entry)) {
              addCheckpointEntry(log, checkpoints, id, entry);
            }
          }
        } else {
          addCheckpointEntry(log, checkpoints, null, file);
        }
      }
    } catch (AssertionError | Exception ex) {
      String message = "ERROR: " + ex;
      logError(log, ex, message);
    } finally {
      System.out.println("FIN check point");
    }
    return checkpoints;
  }

  private void addCheckpointEntry(PrintStream log, Set checkpoints, String name, File file) throws IOException {
    // A .LNK entry is replaced by its target, so the database name comes from the target folder; a
    // link in group "12" pointing to a folder "Sales" gives "12/Sales".
    if (file.getName().toUpperCase().endsWith(".LNK")) {
      file = new File(ShortcutResolver.resolveShortcut(file));
    }
    String fileName = file.getName();
    if (name != null) {
      fileName = name + "/" + fileName;
    }
    DatabaseSession session = null;
    try {
      session = LDriver.crearAccesoSync(fileName);
      if (!session.checkpoint()) {
        checkpoints.add(fileName);
      }
    } catch (AssertionError | Exception ex) {
      String message = "ERROR: " + fileName;
      logError(log, ex, message);
    } finally {
      if (session != null) {
        LDriver.closeAccesoSync(session);
      }
    }
  }

  /**
   * Same walk as checkpoint but filtered by needsBackup, so only databases whose copy is missing
   * or older than the data are visited.
   */
  private static void backupAll(PrintStream log, boolean immediate, Set checkpoints) {
    if (backupPath == null || backupPath.length() == 0) {
      System.out.println("No se ha definido el directorio de backup.");
      return;
    }
    System.out.println("Inicio backup");
    FileFilter filter = BackupScheduler::needsBackup;
    try {
      for (File file : listDatabases(filter)) {
        if (isNumericName(file)) {
          String id = file.getName();
          for (File entry : listSorted(file, filter)) {
            if (!isNumericName(entry)) {
              backupFile(log, immediate, checkpoints, id, entry);
            }
          }
        } else {
          backupFile(log, immediate, checkpoints, null, file);
        }
      }
    } catch (AssertionError | Exception ex) {
      String message = "ERROR: " + ex;
      logError(log, ex, message);
    } finally {
      System.out.println("FIN backup");
    }
  }

  private static void backupFile(PrintStream log, boolean immediate, Set checkpoints, String name, File file) throws IOException {
    if (file.getName().toUpperCase().endsWith(".LNK")) {
      file = new File(ShortcutResolver.resolveShortcut(file));
    }
    String fileName = file.getName();
    String path = fileName + ".bd4";
    String url = "jdbc:bd4://";
    if (name != null) {
      path = name + File.separator + path;
      fileName = name + "/" + fileName;
    }
    url += fileName;
    try {
      try (Connection cn = new ClientConnection(url, "DBA", "SQL")) {
        cn.setAutoCommit(false);
        File inFile = new File(file, "wal");
        File outFile = new File(backupPath, path + "_");
        // Creates the group subfolder under backupPath on first use.
        outFile.getParentFile().mkdirs();
        DatabaseBackup backup = new DatabaseBackup(cn, outFile, inFile);
        backup.setVerbose(immediate);
        // True only for databases whose earlier checkpoint call returned false.
        backup.setCheckpoint(checkpoints.contains(fileName));
        backup.run();
        // the copy is written to a temporary name and then replaces the previous backup
        File outFile2 = new File(backupPath, path);
        // The old copy is removed before the move; a failed move throws into the catch below,
        // leaving the new copy under its "_" name.
        FileUtils.delete(outFile2);
        if (!FileUtils.move(outFile, outFile2)) {
          throw new IOException("No se ha podido renombrar la copia.");
        }
        // WAL files are pruned only when the backup reports a checkpoint; otherwise the database
        // path is noted in the log.
        if (backup.isCheckpoint()) {
          backup.cleanWal(walDays);
        } else {
          log.println("NO CHECKPOINT: " + file.getPath());
        }
      }
    } catch (AssertionError | Exception ex) {
      String message = "ERROR: " + url;
      logError(log, ex, message);
    }
  }

  private static File[] listDatabases(FileFilter filter) {
    // An empty base directory is turned into "./" so listFiles has a real directory to read.
    String basePath = baseDir.length() == 0 ? "." + File.separator : baseDir;
    return listSorted(new File(basePath), filter);
  }

  private static File[] listSorted(File directory, FileFilter filter) {
    File[] files = directory.listFiles(filter);
    // Sorting by name makes checkpoint and backup visit databases in the same, repeatable order.
    Arrays.sort(files, (left, right) -> {
      return left.getName().compareTo(right.getName());
    });
    return files;
  }

  /**
   * An IOException while resolving a shortcut just excludes that entry instead of aborting the
   * directory listing.
   */
  private static boolean acceptDatabase(File folder) {
    try {
      return isNumericName(folder) || isBd4Dir(folder);
    } catch (IOException ex) {
      return false;
    }
  }

  private static boolean needsBackup(File folder) {
    try {
      return isNumericName(folder) || isOutdated(folder);
    } catch (IOException ex) {
      return false;
    }
  }

  // folders named by a plain number (no leading zeros) group further databases
  private static boolean isNumericName(File folder) {
    String text = folder.getName();
    int len = text.length();
    for (int k = 0; k < len; k++) {
      if (!Character.isDigit(text.charAt(k))) {
        return false;
      }
    }
    // Round-tripping through parseInt rejects leading zeros: "012" becomes 12, then "12", which is
    // not equal to "012".
    String normalized = Integer.toString(Integer.parseInt(text));
    return text.equals(normalized);
  }

  /**
   * A folder, or the target of a .LNK, counts as a database when it holds BD4.version and
   * DatabasePaths.hasStorageFiles accepts its path.
   */
  private static boolean isBd4Dir(File folder) throws IOException {
    if (!folder.getPath().startsWith(baseDir)) {
      throw new AssertionError();
    }
    if (folder.getName().toUpperCase().endsWith(".LNK")) {
      folder = new File(ShortcutResolver.resolveShortcut(folder));
    }
    return new File(folder, "BD4.version").exists() && DatabasePaths.hasStorageFiles(folder.getPath());
  }

  private static boolean isOutdated(File folder) throws IOException {
    if (!folder.getPath().startsWith(baseDir)) {
      throw new AssertionError();
    }
    // The path relative to baseDir names the backup file; for a link, the ".LNK" suffix is cut off
    // so "12/Sales.lnk" maps to backupPath/12/Sales.bd4.
    String relativePath = folder.getPath().substring(baseDir.length());
    if (folder.getName().toUpperCase().endsWith(".LNK")) {
      relativePath = relativePath.substring(0, relativePath.length() - ".LNK".length());
      folder = new File(ShortcutResolver.resolveShortcut(folder));
    }
    if (!new File(folder, "BD4.version").exists()) {
      return false;
    }
    File backupFile = new File(backupPath, relativePath + ".bd4");
    if (!backupFile.exists()) {
      return true;
    }
    // Outdated means the backup file's timestamp is earlier than the newest modification
    // DatabasePaths reports for the folder.
    return backupFile.lastModified() < DatabasePaths.lastModifiedOf(folder.getPath());
  }

  private void logWithTimestamp(PrintStream log, String label) {
    log.println(label + new XDate().getDMY() + "  " + new XTime());
  }

  /**
   * Writes to both the console and the run log so failures also show up in the alert built from
   * the log.
   */
  private static void logError(PrintStream log, Throwable ex, String message) {
    System.out.println(message + "\n" + ex);
    log.println(message);
    ex.printStackTrace(log);
  }
}
