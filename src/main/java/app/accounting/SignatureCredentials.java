package app.accounting;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import lib.util.ByteXorCodec;
import lombok.SneakyThrows;

/**
 *
 * Reads a certificate from a keystore.
 * 
 */
public class SignatureCredentials {          
  private CertificateDialog dialog;      
  private byte[] keystoreData;
  char[] password;
  private PrivateKey privateKey;
  private X509Certificate certificate;    
  boolean accepted;  
    
  /**
   * Constructs a certificate reader specifying the keystore.
   * 
   * @param parent parent window
   * @param keystoreData binary keystore data
   * @param xorPassword encoded keystore password
   */
  public SignatureCredentials(ApplicationWindow parent, byte[] keystoreData, byte[] xorPassword) {
    // The keystore bytes are required; the password is optional and a null decode means it must be
    // typed in.
    assert keystoreData != null;
    
    dialog = new CertificateDialog(this, parent);
    this.keystoreData = keystoreData;    
    
    String text = ByteXorCodec.decode(xorPassword);

    if (text != null) {
      this.password = text.toCharArray();
    }
  }
  
  /**
   * Reads a certificate from the keystore.
   * 
   * @param forced true to show the dialog even when the password is known
   * @return true if accepted and the certificate is loaded
   */
  public boolean requestLoad(boolean forced) {
    // The result is reset first, so a failed load never leaves an earlier key or certificate
    // behind.
    accepted = true;
    privateKey = null;
    certificate = null;

    if (password != null) {
      try {
        loadKeystore(password);
      }
      catch (AssertionError | Exception e) {
        // reported through the dialog
        dialog.handleError(e);
      }
    }

    // The dialog appears when forced or when no stored password exists. If it is cancelled,
    // accepted stays false because showCentered clears it.
    if (forced || password == null) {
      dialog.showCentered();
    }
    
    return accepted && isLoaded();
  }
  
  /**
   * Returns if the certificate is loaded.
   * 
   * @return true if the certificate is loaded
   */
  public boolean isLoaded() {  
    return privateKey != null && certificate != null;
  }
  
  /**
   * Retrieves the keystore password.
   * 
   * @return password 
   */
  public char[] getPassword() {
    // This may open the dialog. A typed password is handed to the caller and then cleared from the
    // field.
    requestLoad(false);
    
    if (password != null) {
      return password;
    }
    else {
      char[] pwd = dialog.passwordField.getPassword();
      
      dialog.passwordField.setObject(null);

      return pwd;
    }
  }
  
  /**
   * Take ownership of the private key.
   * 
   * @return private key or null if not available
   */
  public PrivateKey takePrivateKey() {
    // Each take method hands out the value once, then forgets it, so a second call returns null.
    PrivateKey result = privateKey;
    
    privateKey = null;
    
    return result;
  }
  
  /**
   * Take ownership of the certificate.
   * 
   * @return certificate or null if not available
   */
  public X509Certificate takeCertificate() {
    X509Certificate result = certificate;
    
    certificate = null;
    
    return result;
  }
  
  /**
   * Returns if the check box of the certificate dialog is selected.
   * 
   * @return true if the check box is selected
   */
  public boolean isRemembered() {
    return dialog.signatureCheckBox.isSelected();
  }
  
  @SneakyThrows
  void loadKeystore(char[] pwd) {
    try {
      KeyStoreCredentials credentials;
      
      credentials = new KeyStoreCredentials(keystoreData, pwd);
      certificate = credentials.getCertificate();
      privateKey = credentials.getPrivateKey(); 
    }
    catch (AssertionError | Exception e) {
      certificate = null;
      privateKey = null;
      
      // Any load failure becomes an SQLException carrying the original stack trace; SneakyThrows
      // lets it escape without a declaration.
      SQLException ex = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n#StackTrace#\n" + e.toString());
      
      ex.setStackTrace(e.getStackTrace());
      
      throw ex;
    }
  }
}
