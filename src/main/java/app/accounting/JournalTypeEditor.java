/*
 * Edits TDIARIOS rows, each a journal-type code with a name. Type 1 is protected: both save and
 * requestDelete throw an SQLException for code 1 before the inherited operation runs, so nothing
 * reaches the database.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

/// Hoja de edición de los tipos de diario contable.
///
class JournalTypeEditor extends FormTab {

  private IntegerField codeField = new IntegerField(2);
  private ValidatedTextField nameField = new ValidatedTextField(30);

  final JournalTypesFrame owner;


  JournalTypeEditor(final JournalTypesFrame mainWindow) {
    super(mainWindow, "TDIARIOS", "Tipos de diario");
    owner = mainWindow;

    // Configurar la tabla
    getRecord().setValueByName("CODIGO", codeField);
    getRecord().setValueByName("NOMBRE", nameField);
    setPrimaryKey("CODIGO");
    setSearchKey("CODIGO");
    setSearchKey("NOMBRE");

    // Dibujar el formulario
    final GridFormPanel topPanel = new GridFormPanel();
    topPanel.addFieldRow("Código:", codeField);
    topPanel.addFieldWithIcon("Nombre:", nameField, IconRegistry.hintIcon);
    owner.addKeyListeners(new JComponent[]{nameField});
    getContentContainer().add(topPanel);
  }


  //------------------------------------------------------------------
  // Operaciones de actualización de la base de datos.

  @Override
  public void save()
      throws EOFException, FileNotFoundException,
             InterruptedIOException, UnsupportedEncodingException,
             SocketException, SQLException {
    // Impedir que el diario 1 sea modificado.
    if (!getRecord().equals(getSavedData())
        && codeField.getValue().intValue() == 1) {
      // Only an edited record is rejected, so saving type 1 unchanged still passes because the
      // record equals the saved data.
      throw new SQLException("No se puede modificar el tipo de diario 1 porque es el"
          + " general.");
    }
    super.save();
  }


  /**
   * Any delete request for code 1 is refused whether or not the record was edited; every other
   * code goes on to the inherited delete.
   */
  @Override
  public void requestDelete()
      throws EOFException, FileNotFoundException,
             InterruptedIOException, UnsupportedEncodingException,
             SocketException, SQLException {
    // El diario 1 no se puede borrar.
    if (codeField.getValue().intValue() == 1) {
      throw new SQLException("No se puede borrar el tipo de diario 1 porque es el"
          + " general.");
    }
    super.requestDelete();
  }
}
