package app.accounting;

/**
 * Proceso que copia la base de datos principal y las de todas las empresas y ejercicios en una
 * carpeta.
 */
public class FullBackupAction extends BaseAction {

  public FullBackupAction(ApplicationWindow owner) {
    super(owner, "Copia de seguridad de todo");
    // Only the dialog's constructor is run; no reference to it is kept.
    new FolderDialog(this);
  }

  public ApplicationWindow getApplication() {
    return getContext();
  }
}
