/*
 * Runs the database backup to a chosen file as a cancellable progress process, and reports I/O
 * failures as SQL errors.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

class BackupTask extends ProgressFrame {

  private DatabaseBackup backup;
  private File file;

  final BackupDialog owner;

  BackupTask(BackupDialog owner, File file) {
    super(owner);
    this.owner = owner;

    this.file = file;
  }

  @Override
  public void runProcess() throws SQLException {
    try {
      backup = new DatabaseBackup(getConnection(), file);
      backup.run();
    } catch (IOException e) {
      throw lib.util.Diagnostics.toSQLException(e);
    }
  }

  @Override
  public void cancel() {
    // Until runProcess has built the backup there is nothing to stop, so only the frame's own
    // cancel runs.
    if (backup != null) backup.cancel();
    super.cancel();
  }

}
