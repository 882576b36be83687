package app.accounting;

public class DocumentExportAction extends ActionFrame {
  final DocumentSource source;

  /**
   * Crear el objeto para la exportación de documentos
   */
  public DocumentExportAction(DocumentSource _origen) {
    super(_origen);
    source = _origen;
  }

  // ELEGIR LA CARPETA DESTINO Y LANZAR LA EXPORTACIÓN
  @Override
  public void accept() {
    var _fichero = new FileChooser();
    _fichero.setDirectoriesOnly();
    _fichero.setTitle("Carpeta destino de los documentos");
    // Export starts only if a folder is chosen; cancelling does nothing.
    if (_fichero.saveFile(getMainComponent())) {
      dismiss();
      // The exporter runs from its constructor's side effects; the reference is not kept.
      new DocumentExporter(source, source.getDocumentIds(), _fichero.getSelectedFile());
    }
  }

}
