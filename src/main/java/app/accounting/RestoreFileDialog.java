package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Muestra el nombre de la base de datos y, al aceptar, pide el archivo de la copia; tras
 * confirmar, cierra la conexión, restaura la copia y vuelve a conectar.
 */
class RestoreFileDialog extends ActionFrame {

  final RestoreBackupAction owner;

  RestoreFileDialog(RestoreBackupAction owner) {
    super(owner);
    this.owner = owner;
    GridFormPanel mainPanel = new GridFormPanel();
    mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    JLabel label = new JLabel(owner.databaseName);
    label.setFont(SwingStyle.boldFont);
    mainPanel.addLabel("Nombre de la base de datos:  ");
    mainPanel.addComponentRow(label);
    mainPanel.addLabel("Pulse");
    mainPanel.addIcon(IconRegistry.acceptIcon);
    mainPanel.addLabel("y seleccione la copia de seguridad . . .");
    getContentPane().add(mainPanel);
  }

  @Override
  public void execute() throws IOException, SQLException {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(getTitle());
    fileChooser.setExtension("bd4");
    // A cancelled chooser or a declined warning leaves the database untouched.
    if (!fileChooser.openFile(getOwner()) || !Dialogs.confirm(getOwner(), getTitle(),
        "Se sustituirá la base de datos '" + owner.databaseName
            + "' por la copia de seguridad.\n\n¿Desea continuar?", "Sí", "No", Dialogs.WARNING)) {
      return;
    }
    File file = fileChooser.getSelectedFile();
    ApplicationWindow window = getOwner();
    // Read while still connected, since both the restore and the new login need it.
    String password = window.getCredentials().getPassword();
    // The dialog and the connection are closed before BackupRestorer runs, so this session no
    // longer holds the database.
    closeWindow();
    window.closeConnection();
    try {
      new BackupRestorer(owner.url, password, file).run();
    } finally {
      // Runs in finally, so the window logs in again under the same connection name whether the
      // restore succeeds or throws.
      window.setConnection(window.login(window.getConnectionName()));
    }
  }
}
