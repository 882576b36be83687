package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Acción que exporta a disco el contenido BLOB
 * de una lista de documentos
 */
public abstract class DocumentSource extends BaseAction {
  /**
   * Passed as a literal inside the FRM_DOCS call when documents are fetched.
   */
  final String formCode;
  /**
   * Name of the stored procedure that receives the id list and returns the document rows.
   */
  final String procedureName;

  public DocumentSource(ApplicationWindow ventana, String _form, String _procedimiento, String _titulo) {
    super(ventana, _titulo);
    formCode = _form;
    procedureName = _procedimiento;
  }

  // OBTENER EL NOMBRE ADECUADO PARA UN DOCUMENTO A PARTIR DE SU FILA
  protected abstract String getDocumentName(ResultSet docs) throws SQLException;

  // OBTENER LA LISTA DE DOCUMENTOS A PROCESAR
  protected abstract XArray getDocumentIds();

}
