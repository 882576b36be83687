package app.accounting;

/**
 * Pide la contraseña del certificado digital cuando la ficha no la tiene y muestra sus detalles.
 */
class CertificatePasswordDialog extends DataEntryDialog {
  SecureField passwordField = new SecureField(20);
  final CertificateWindow owner;

  CertificatePasswordDialog(CertificateWindow w) {
    super(w.getMainWindow(), "Certificado digital");
    owner = w;
    setCloseOnAccept(true);
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addFieldWithIcon("Contraseña:", passwordField, IconRegistry.acceptIcon);
    getContentPane().add(panel);
    addEnterKeyListener(passwordField);
  }

  @Override
  public void showCentered() {
    // Each time the dialog is shown the field is cleared, so a previous password is never offered
    // again.
    passwordField.setObject(null);
    super.showCentered();
  }

  @Override
  public void accept() {
    // setCloseOnAccept(true) closes the dialog after the details are shown.
    owner.certificateForm.showCertificateInfo(passwordField.getPassword());
  }
}
