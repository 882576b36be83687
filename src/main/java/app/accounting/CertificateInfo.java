/*
 * Derives a display name, a serial and an issuer name from an X.509 certificate. The subject's
 * distinguished-name text is parsed into an attribute map by parseDn, and pickName and pickSerial
 * then choose among fallback attributes. The issuer DN is parsed the same way and only its CN is
 * kept. Any of the three values may be null.
 */
package app.accounting;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class CertificateInfo {
  private final String name, serial, issuer;

  public CertificateInfo(X509Certificate cert) {
    Map m = parseDn(cert.getSubjectX500Principal());
    name = pickName(m);
    serial = pickSerial(m);
    issuer = issuerName(cert);
  }

  public String getName() {
    return name;
  }

  public String getSerial() {
    return serial;
  }

  public String getIssuer() {
    return issuer;
  }

  /**
   * State 0 reads a key up to '=', 1 checks whether the value opens with a quote, 2 copies a
   * quoted value, 3 skips to the next comma, and 4 copies an unquoted value. For example, "CN=A,
   * O=\"X, Y\"" yields CN=A and O=X, Y. A repeated key keeps its last value.
   */
  private Map parseDn(Principal p) {
    StringBuilder b = new StringBuilder();
    Map m = new HashMap();
    String s = p.toString(), k = null;
    int state = 0;
    for (int i = 0, n = s.length(); i < n; ++i) {
      char c = s.charAt(i);
      switch (state) {
        case 0: // Leyendo una llave
          if (k != null) {
            // Asignar el elemento anterior
            m.put(k, b.toString().trim());
            b.setLength(0);
            k = null;
          }
          if (c == '=') {
            k = b.toString().trim();
            b.setLength(0);
            state = 1; // Leer un valor
          } else {
            b.append(c);
          }
          break;

        case 1: // Leyendo un valor
          if (c == '"') {
            state = 2; // Un valor con comillas
          } else {
            b.append(c);
            state = 4; // Un valor sin comillas
          }
          break;

        case 2: // Leyendo un valor con comillas
          if (c == '"') {
            state = 3; // Esperar coma o final
          } else {
            b.append(c);
          }
          break;

        case 3: // Esperando separador de items
          if (c == ',') {
            state = 0;
          }
          break;

        case 4: // Leyendo un valor sin comillas
          if (c == ',') {
            state = 0;
          } else {
            b.append(c);
          }
          break;

        default: throw new AssertionError();
      }
    }
    if (k != null) {
      m.put(k, b.toString().trim());
    }
    return m;
  }

  /**
   * The order is O, then "SURNAME, GIVENNAME" when both exist (SURNAME A and GIVENNAME B give "A,
   * B"), then CN.
   */
  private String pickName(Map m) {
    String cn = (String)m.get("O");
    if (cn == null) {
      cn = (String)m.get("SURNAME");
      String gn = (String)m.get("GIVENNAME");
      if (cn != null && gn != null) {
        cn += ", " + gn;
      } else {
        cn = (String)m.get("CN");
      }
    }
    return cn;
  }

  private String pickSerial(Map m) {
    String sn = (String)m.get("OID.2.5.4.97");
    if (sn == null) sn = (String)m.get("SERIALNUMBER");
    if (sn == null) return null;
    // Keeps the text after the first '-', so "ABC-123" gives "123"; without a '-', indexOf returns
    // -1 and the whole value is kept.
    return sn.substring(sn.indexOf('-') + 1);
  }

  private String issuerName(X509Certificate cert) {
    return (String)parseDn(cert.getIssuerX500Principal()).get("CN");
  }
}
