package app.accounting;

/**
 * Ventana del certificado digital de la empresa (tabla PARKEYSTORE); guarda el menú de opciones y
 * el diálogo de contraseña que la ficha crea una sola vez.
 */
public class CertificateWindow extends FormFrame {

  /**
   * Null until the form creates each of them.
   */
  OptionDialog certificate;
  CertificatePasswordDialog passwordDialog;
  final CertificateForm certificateForm;

  public CertificateWindow(ApplicationWindow owner) {
    super(owner);
    setResizable(true);
    certificateForm = new CertificateForm(this);
    // The toolbar's menu button runs the form's beforeSave: import, details or export.
    certificateForm.enableRefresh(true);
  }
}
