/*
 * Loads a PKCS#12 key store from bytes and exposes the certificate, chain and private key of its
 * first alias. getUrl returns URLs whose TlsUrlHandler opens HTTPS connections through
 * getSocketFactory. That method builds an SSL socket factory from the same key store and password
 * on first use and caches it under the lock.
 */
package app.accounting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import lib.util.ByteXorCodec;
import lib.util.Diagnostics;
import lib.util.Mutex;
import lib.util.MutexGuard;
import lombok.SneakyThrows;

public class KeyStoreCredentials {
  private final KeyStore keyStore;
  /**
   * Kept after loading because the key manager factory needs it again when the socket factory is
   * built.
   */
  private final char[] password;
  private final X509Certificate certificate;
  private final Certificate[] chain;
  private final PrivateKey privateKey;
  private SSLSocketFactory socketFactory;
  private final Mutex lock = new Mutex();

  public KeyStoreCredentials(byte[] data, byte[] password) {
    // The byte form is decoded by ByteXorCodec before use.
    this(data, ByteXorCodec.decode(password));
  }

  public KeyStoreCredentials(byte[] data, String password) {
    this(data, password.toCharArray());
  }

  public KeyStoreCredentials(byte[] data, char[] password) {
    this(new ByteArrayInputStream(data), password);
  }

  @SneakyThrows
  private KeyStoreCredentials(InputStream input, char[] password) {
    try {
      this.password = password;
      keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(input, this.password);
      // Only the first alias is read; any further entries are ignored.
      String aname = (String)keyStore.aliases().nextElement();
      certificate = (X509Certificate)keyStore.getCertificate(aname);
      chain = keyStore.getCertificateChain(aname);
      privateKey = (PrivateKey)keyStore.getKey(aname, this.password);
    } catch (GeneralSecurityException e) {
      throw Diagnostics.toIOException(e);
    } finally {
      input.close(); // Esta línea garantiza que se cierra el objeto InputStream
      // también cuando se presenta una excepción en la invocación de
      // KeyStore.load, como por ejemplo por contraseña incorrecta.
    }
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public Certificate[] getChain() {
    return chain;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public URL getUrl(String spec) {
    return UrlFactory.createUrl(spec, new TlsUrlHandler(this));
  }

  final SSLSocketFactory getSocketFactory() throws IOException {
    try (MutexGuard guard = lock.acquire()) {
      // The check and the build both run while the guard is held, so later calls reuse the first
      // factory built.
      if (socketFactory != null) return socketFactory;
      try {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make SSLContext use its installed defaults;
        // only the key managers come from this key store.
        ctx.init(kmf.getKeyManagers(), null, null);
        return socketFactory = ctx.getSocketFactory();
      } catch (GeneralSecurityException e) {
        throw Diagnostics.toIOException(e);
      }
    }
  }
}
