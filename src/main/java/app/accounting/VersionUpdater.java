package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.Diagnostics;
import lib.util.VersionComparator;
import lombok.SneakyThrows;

/** Restructures the database when the program is started. */
public abstract class VersionUpdater {
  private PrintStream log;
  /** Database connection. */
  private Connection connection;
  /** Position in code where this instance starts. */
  private StackTraceElement[] callerStack;
  /** Program version. */
  private VersionComparator programVersion;
  /** Database version. */
  private VersionComparator databaseVersion;
  /** Updates to be applied. */
  private TreeMap updatesByVersion = new TreeMap();
  /**
   * Subclasses register their tasks here with addUpdate or blockVersion.
   */
  public abstract void applyUpdates();

  public VersionUpdater(ApplicationWindow mainFrame, String textualVersion) {
    log = (mainFrame == null ? System.out : mainFrame.stdOut());
    programVersion = new VersionComparator(textualVersion);
  }

  /**
   * Request updates. Reports failures instead of throwing exceptions.
   */
  private void initialize(Connection connection) {
    try {
      this.connection = connection;
      // The caller stack is saved so failures can show where the update was started.
      callerStack = new Exception().getStackTrace();
      databaseVersion = new DbVersion(connection);
      updatesByVersion.clear();
      // Equal versions skip every check; the connection is then committed by runUpdateSafely.
      if (programVersion.equals(databaseVersion))
        return;
      checkProgramNotOlder();
      // Only a DBA connection may update, and only from a loopback or site-local host.
      requireAdmin();
      checkLocalConnection();
      applyUpdates();
      checkLastVersion();
    } catch (AssertionError | Exception e) {
      handleFailure(e);
    }
  }
  /**
   * Detect when the program version is older than the database version.
   */
  private void checkProgramNotOlder() throws SQLException {
    if (programVersion.compareTo(databaseVersion) < 0)
      throw new SQLException("La versión del programa (" + programVersion
          + ") es inferior a la de la base de datos (" + databaseVersion + ").");
  }
  /**
   * Requires a connection as DBA to update the database.
   */
  private void requireAdmin() throws SQLException {
    if (!isDba()) {
      throw new SQLException("La versión del programa (" + programVersion
          + ") es superior a la de la base de datos (" + databaseVersion
          + ").\n\n" + "Conecte de nuevo para actualizar la base de datos, "
          + "pero esta vez como administrador (usuario DBA).");
    }
  }
  /**
   * Rejects updates when the host in the connection URL is neither a
   * loopback nor a site-local address.
   */
  private void checkLocalConnection() throws UnknownHostException, SQLException {
    String url = connection.getMetaData().getURL();
    // Expects a URL of the form ...//host:port; if either marker is missing, the check is skipped.
    int hostStart = url.indexOf("//");
    int hostEnd = url.indexOf(":", hostStart + 2);
    if (hostStart > 0 && hostEnd > 0) {
      InetAddress address = InetAddress.getByName(url.substring(hostStart + 2, hostEnd));
      if (!address.isLoopbackAddress() && !address.isSiteLocalAddress())
        throw new SQLException("No se permite actualizar la versión de"
            + " la base de datos con una conexión remota.");
    }
  }
  /**
   * Check that the last registered update is for the program version.
   */
  private void checkLastVersion() {
    // The last registered version must equal the program version, so every upgrade path ends at
    // the current release.
    if (!programVersion.equals(updatesByVersion.lastKey()))
      throw new AssertionError();
  }
  /**
   * Add an operation to be applied after the operations already added
   * for the same version of the database.
   */
  public void addUpdate(String version, DbTask update) {
    VersionComparator versionInfo = new VersionComparator(version);
    // Updates for the same version run in the order they were added.
    LinkedList updates = (LinkedList) updatesByVersion.get(versionInfo);
    if (updates == null)
      updatesByVersion.put(versionInfo, updates = new LinkedList());
    updates.add(update);
  }
  /**
   * Registers for the given version an update that always fails.
   */
  public void blockVersion(final String version) {
    addUpdate(version, new UnsupportedUpdate(this, version));
  }
  /**
   * Performs the updates. If it's not authorized to update versions, it
   * only confirms whether it's the same as the program version. If it
   * fails, the program must finish immediately.
   */
  public void update(Connection connection)
      throws SQLException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    Diagnostics.runSafelyTo(log, () -> runUpdateSafely(connection));
  }
  /**
   * Actualiza la versión de la base de datos.
   */
  @SneakyThrows
  public void runUpdateSafely(Connection connection) {
    initialize(connection);
    // After initialize, a mismatch that reached here passed all checks; any failure already exited
    // the program.
    if (programVersion.equals(databaseVersion)) {
      this.connection.commit();
      return;
    }
    boolean done = false;
    try {
      System.out.println("Actualizando base de datos...");
      // Exclusive mode keeps other connections out while the schema changes.
      setExclusiveMode();
      checkVersionConsistency();
      applyPendingUpdates();
      saveVersion();
      setSharedMode();
      done = true;
    } catch (AssertionError | Exception e) {
      handleFailure(e);
    } finally {
      // On failure handleFailure has already closed the connection and exited.
      if (done)
        this.connection.close();
    }
  }
  /**
   * Indica si se está conectado con usuario DBA al actualizar la versión.
   */
  private boolean isDba() throws SQLException {
    return connection.getMetaData().getUserName().equals("DBA");
  }
  /**
   * Pone la base de datos en modo exclusivo.
   */
  private void setExclusiveMode() throws SQLException {
    try (Statement s = connection.createStatement()) {
      s.executeUpdate("SET EXCLUSIVE MODE");
    }
  }
  /**
   * Permite futuras conexiones.
   */
  private void setSharedMode() throws SQLException {
    try (Statement s = connection.createStatement()) {
      s.executeUpdate("SET SHARED MODE");
    }
  }
  /**
   * Checks that the stored version has not changed and that the last
   * registered update is for the program version.
   */
  private void checkVersionConsistency() throws SQLException {
    // Verifies no other session changed the stored version since it was read.
    assert databaseVersion.equals(new DbVersion(connection));
    if (!programVersion.equals(updatesByVersion.lastKey()))
      throw new AssertionError();
  }
  /**
   * Performs the operations of each version newer than the database
   * version, in the order given by {@link #addUpdate} for each version.
   */
  private void applyPendingUpdates() throws SQLException {
    VersionComparator lastApplied = null;
    for (Map.Entry en :
      (Set<Map.Entry>) updatesByVersion.tailMap(databaseVersion, false).
        entrySet()) {
      lastApplied = (VersionComparator) en.getKey();
      System.out.println("Actualizando... versión " + lastApplied);
      for (DbTask update : (LinkedList<DbTask>) en.getValue()) {
        update.setConnection(connection);
        update.execute();
      }
    }
    assert programVersion.equals(lastApplied);
  }
  /**
   * Stores the text of the program version in the database.
   */
  private void saveVersion() throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement(
        "UPDATE VERSION SET NOMBRE=? WHERE CODIGO=1")) {
      ps.setObject(1, programVersion.toString());
      // No row updated means the version record is missing, which fails the update.
      if (ps.executeUpdate() == 0)
        throw new SQLException();
      databaseVersion = programVersion;
    }
  }
  /**
   * Displays the error stack trace, also indicating the line where the
   * operation that failed is, closes the connection and force the
   * program to finish.
   */
  private void handleFailure(Throwable e) {
    // Close errors are ignored so the original failure is still reported.
    try {
      connection.close();
    } catch (AssertionError | Exception ex) {
      // Deliberately ignore.
    }
    StackTraceElement[] errorStack = e.getStackTrace();
    // The error stack followed by the caller stack lets the trace show both the failing task and
    // its registration point.
    StackTraceElement[] totalStack =
        new StackTraceElement[errorStack.length + callerStack.length];
    System.arraycopy(errorStack, 0, totalStack, 0, errorStack.length);
    System.arraycopy(callerStack, 0, totalStack, errorStack.length,
        callerStack.length);
    e.setStackTrace(totalStack);
    Diagnostics.printError(e);
    Diagnostics.exit();
  }
}
