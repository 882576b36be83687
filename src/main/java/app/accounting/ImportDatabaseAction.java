package app.accounting;

/**
 * Proceso que importa una base de datos de empresa y ejercicio existente como un ejercicio de la
 * empresa indicada (procedimiento IMPORTAR_BD), creando su estructura con el guion dado.
 */
public class ImportDatabaseAction extends BaseAction {

  final String scriptPath;

  public ImportDatabaseAction(ApplicationWindow owner, String scriptPath) {
    super(owner, "Importar base de datos");
    this.scriptPath = scriptPath;
    // The frame keeps this action as its owner. Its execute passes scriptPath to the procedure.
    new ImportDatabaseFrame(this);
  }
}
