/*
 * Starts the backup flow by taking the database name from the connection URL and then opening the
 * dialog that asks for the target file.
 */
package app.accounting;

import java.sql.SQLException;

public class BackupDialog extends BaseAction {

  String databaseName;

  public BackupDialog(ApplicationWindow frame, boolean practice) {
    super(frame, "Guardar copia de seguridad");

    try {
      databaseName = frame.getConnection().getMetaData().getURL();
      // Keeps the text after the last slash, so a URL ending in /ledger gives ledger; with no
      // slash, lastIndexOf returns -1 and the whole URL is kept.
      databaseName = databaseName.substring(databaseName.lastIndexOf('/') + 1);
    } catch (SQLException e) {
      throw new RuntimeException(e.toString());
    }

    new BackupFileDialog(this);
  }
}
