package app.accounting;

import java.sql.SQLException;

/** Update that always fails, for versions that can't be updated. */
class UnsupportedUpdate extends DbTask {
  final String version;
  final VersionUpdater updater;
  UnsupportedUpdate(VersionUpdater updater, String version) {
    this.updater = updater;
    this.version = version;
  }
  @Override
  public void execute() throws SQLException {
    // Blocked versions make the update stop with this message before anything later runs.
    throw new SQLException("Para actualizar versiones anteriores a "
        + version + " debe contactar con Ejemplo Software.");
  }
}
