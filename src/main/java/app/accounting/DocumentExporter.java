package app.accounting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Proceso con barra de progreso que descarga los archivos a disco
 * Entrada: lista de códigos de registro y carpeta destino
 */
class DocumentExporter extends ProgressFrame {
  private XArray docs; // lista de documentos a exportar
  private File destino; // carpeta destino de los documentos
  final DocumentSource source;

  DocumentExporter(DocumentSource origen, XArray documentos, File carpeta) {
    super(origen);
    source = origen;
    docs = documentos;
    destino = carpeta;
  }

  /**
   * Llamada al proceso de descarga
   */
  @Override
  public void runProcess() throws IOException, SQLException {
    // Obtener la lista de documentos a descargar
    try (
        PreparedStatement crear = getConnection()
            .prepareStatement("CALL " + source.procedureName + " (?)");
        PreparedStatement descargar = getConnection()
            .prepareStatement("CALL FRM_DOCS ('" + source.formCode + "',?)");
    ) {
      crear.setObject(1, docs);
      ResultSet _lista = crear.executeQuery();

      // Procesar cada fichero
      int _numero = 0;
      // Checked before each row so closing the progress window stops the loop.
      while (isRunning() && _lista.next()) {
        File _disco = buildTargetFile(_lista);
        _numero++;

        // Descargar el contenido en disco si es diferente
        if (isOutdated(_lista, _disco))
          downloadFile(_lista, _disco, descargar, _numero);

        // Mostrar el progreso
        String _fecha = ((XDate) _lista.getObject("FILEDATE")).getDMY();
        setMessage("Obteniendo documento " + _fecha + "... " + _numero);
      }
    }
  }

  // CALCULAR EL NOMBRE DEL FICHERO DESTINO
  private File buildTargetFile(ResultSet _lista) throws SQLException {
    var _nombre = source.getDocumentName(_lista);
    Object _tipo = _lista.getObject("FILECODE");
    String _archivo = _lista.getString("FILENAME");
    var _fichero = new File(destino, _nombre + "__" + _tipo + "_" + _archivo);
    var _base = destino.toPath().toAbsolutePath().normalize();
    var _ruta = _fichero.toPath().toAbsolutePath().normalize();
    // Rejects names that, after normalising, leave the target folder or resolve to the folder
    // itself, such as a file name with "..".
    if (!_ruta.startsWith(_base) || _ruta.equals(_base))
      throw new SQLException("Nombre de fichero no válido: " + _archivo);
    return _fichero;
  }

  // Si coincide el tamaño o la fecha no hay que actualizar
  private boolean isOutdated(ResultSet _lista, File _disco) throws SQLException {
    var _nfecha = (XDate) _lista.getObject("FILEDATE"); // obtener último modificado
    int _tamano = _lista.getInt("FILESIZE"); // tamaño en la base de datos
    // Downloads only when both size and modification time differ; a file matching either one is
    // skipped.
    return _disco.length() != _tamano && _disco.lastModified() != _nfecha.getTime();
  }

  // GUARDAR EN DISCO LOS DATOS
  private void downloadFile(ResultSet _lista, File _disco, PreparedStatement descargar, int _numero) throws IOException, SQLException {
    var _idfich = (Integer) _lista.getObject("FILECODE"); // código del fichero
    var _nfecha = (XDate) _lista.getObject("FILEDATE"); // obtener último modificado
    int _tamano = _lista.getInt("FILESIZE"); // tamaño en la base de datos
    int _bytes = 0; // tamaño leído hasta el momento
    String _nombre = "Obteniendo documento " + _nfecha.getDMY() + " / " + _numero;

    // Descargar el contenido del fichero origen
    descargar.setObject(1, _idfich);
    ResultSet _fichero = descargar.executeQuery(); // fichero de la base de datos
    // Assumes the code returns one row; the result is not checked.
    _fichero.next();

    try (
        OutputStream _destino = new FileOutputStream(_disco); // fichero destino
        InputStream _origen = _fichero.getBinaryStream("FILEBLOB");) {
      var datos = new byte[8192]; // bloque de datos
      int _leido;
      while (isRunning() && (_leido = _origen.read(datos)) != -1) {
        // Uses long arithmetic so bytes times 100 does not overflow; 4096 of 8192 bytes shows 50%.
        // A zero size would divide by zero.
        setMessage(_nombre + "... " + _bytes * 100L / _tamano + "%");
        _destino.write(datos, 0, _leido);
        _bytes += _leido;
      }
    }

    // A cancelled or short read raises an error before the date is set, so the partial file
    // keeps a date of its own and a later export downloads it again.
    if (_tamano != _bytes)
      throw new SQLException("No se ha obtenido el fichero completamente: " + _disco);
    // Actualizar la fecha
    _disco.setLastModified(_nfecha.getTime());
  }

}
