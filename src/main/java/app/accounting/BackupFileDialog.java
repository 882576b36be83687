/*
 * Shows the database name and a prompt, and on accept asks for a .bd4 target file before handing
 * it to a backup task running under the same owner.
 */
package app.accounting;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class BackupFileDialog extends ActionFrame {

  final BackupDialog owner;

  BackupFileDialog(BackupDialog owner) {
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
    mainPanel.addLabel("y seleccione el archivo destino . . .");
    
    getContentPane().add(mainPanel);
  }

  @Override
  public void accept() {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(getTitle());
    fileChooser.setSelectedName(owner.databaseName + ".bd4");
    fileChooser.setExtension("bd4");
    // A cancelled chooser returns false and leaves this dialog open; otherwise the dialog closes
    // first and the task then runs with the chosen file.
    if (fileChooser.saveFile(getOwner())) {
      closeWindow();
      new BackupTask(owner, fileChooser.getSelectedFile());
    }
  }
}
