/*
 * Dialog over a FullBackupAction that asks the user to press accept and then pick a destination
 * folder. Accepting opens a directories-only chooser; only when a folder is confirmed does the
 * dialog close and start a DatabaseExportTask for it, otherwise it stays open.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

class FolderDialog extends ActionFrame
{
  final FullBackupAction frame;


  FolderDialog (FullBackupAction backdrop)
  { super (backdrop);
    frame = backdrop;
    GridFormPanel f = new GridFormPanel();
    f.setBorder (new EmptyBorder (5, 5, 5, 5));
    f.addLabelRow ("Pulse");
    f.addIcon (IconRegistry.acceptIcon);
    f.addLabel ("y seleccione la carpeta destino . . .");
    getContentPane().add (f);
  }


  @Override
  public void accept()
  { FileChooser chooser = new FileChooser();
    chooser.setTitle ("Selección de la carpeta destino");
    chooser.setDirectoriesOnly();

    if (chooser.saveFile (getOwner()))
    { closeWindow();
      new DatabaseExportTask (frame, chooser.getSelectedFile());
    }
  }


}  // class FolderDialog
