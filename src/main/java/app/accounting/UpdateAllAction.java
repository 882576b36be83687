package app.accounting;

/**
 * Proceso que actualiza a la versión del programa las bases de datos de todas las empresas y
 * ejercicios.
 */
public class UpdateAllAction extends BaseAction {

  final VersionUpdater updater;

  public UpdateAllAction(ApplicationWindow owner, VersionUpdater updater) {
    super(owner, "Actualización de bases de datos");
    this.updater = updater;
    // Creating the action opens the confirmation frame.
    new UpdateAllFrame(this);
  }
}
