/*
 * Collects the keystore password for the SignatureCredentials passed in. Showing the dialog clears
 * the owner's accepted flag and enables the password field only when the owner holds no password.
 * Accepting then loads the keystore with the typed password when needed, and marks the owner
 * accepted.
 */
package app.accounting;

import javax.swing.JComponent;

class CertificateDialog extends DataEntryDialog {
  SecureField passwordField = new SecureField(20);
  ObjectCheckBox signatureCheckBox = new ObjectCheckBox("Firma visible al pie del documento");
  final SignatureCredentials owner;
    
  CertificateDialog(SignatureCredentials p, ApplicationWindow w) {
    super(w, "Certificado digital");
    
    owner = p;
    
    setCloseOnAccept(true);    
    
    GridFormPanel panel = new GridFormPanel();
          
    panel.setBorder(new LabeledBorder());
    panel.addFieldRow("Contraseña:", passwordField);
    panel.addFieldWithIcon("", signatureCheckBox, IconRegistry.acceptIcon);
    getContentPane().add(panel);

    addEnterKeyListener((JComponent) signatureCheckBox);
  }

  @Override
  public void showCentered() {
    // accepted is cleared before showing, so only a successful accept can set it again.
    owner.accepted = false;
    
    passwordField.setEnabled(owner.password == null);
    passwordField.setObject(null);
    
    super.showCentered();    
  }
  
  @Override
  public void accept() {            
    if (owner.password == null) {
      // If loading throws, the accepted flag below is never set, so it stays false from
      // showCentered.
      owner.loadKeystore(passwordField.getPassword());
    }
    
    owner.accepted = true;
  }
}
