/*
 * Opens connections for URLs made by KeyStoreCredentials.getUrl, applying the owner's socket
 * factory and a 10-second connect timeout.
 */
package app.accounting;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

class TlsUrlHandler extends URLStreamHandler {
  final KeyStoreCredentials owner;

  TlsUrlHandler(KeyStoreCredentials owner) {
    this.owner = owner;
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    // Re-parsing the text gives a URL with the default handler, so this handler is not re-entered;
    // a non-HTTPS URL fails the cast.
    HttpsURLConnection c = (HttpsURLConnection)
        UrlFactory.toUrl(url.toString()).openConnection();
    c.setSSLSocketFactory(owner.getSocketFactory());
    c.setConnectTimeout(10000);
    return c;
  }
}
