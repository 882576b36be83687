package app.accounting;

import java.sql.SQLException;

/**
 * Proceso que sustituye la base de datos actual por una copia de seguridad elegida por el
 * usuario.
 */
public class RestoreBackupAction extends BaseAction {

  final String url;
  final String databaseName;

  public RestoreBackupAction(ApplicationWindow frame) {
    super(frame, "Restaurar copia de seguridad");
    try {
      url = frame.getConnection().getMetaData().getURL();
    } catch (SQLException e) {
      throw new RuntimeException(e.toString());
    }
    // This is the text after the last '/' of the URL. With no '/', lastIndexOf gives -1 and the
    // whole URL is kept.
    databaseName = url.substring(url.lastIndexOf('/') + 1);
    new RestoreFileDialog(this);
  }
}
