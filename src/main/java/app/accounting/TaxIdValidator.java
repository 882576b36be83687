package app.accounting;

public class TaxIdValidator {

  // isValidTaxId() analiza si podría contener un NIF o un CIF.
  public static boolean isValidTaxId(String dnicif) {
    // An empty or null text passes, because isValidNif accepts it.
    return isValidNif(dnicif) || isValidCif(dnicif);
  }

  // isValidNif() analiza si contiene caracteres alfanuméricos acordes con los dígitos
  // y la letra de control.
  public static boolean isValidNif(String dnicif) {
    // Un texto nulo o vacío se considera válido. En un NIE la letra inicial X, Y o Z
    // se sustituye por el dígito 0, 1 o 2, y la letra de control debe coincidir con
    // la de la tabla según el resto de dividir el número entre 23.
    if (dnicif == null || dnicif.isEmpty())
      return true;
    // Zero means no control letter seen yet; characters that are neither letters nor digits are
    // skipped.
    char control = 0;
    int len = dnicif.length();
    StringBuilder dniNumber = new StringBuilder(len);
    boolean result = true;
    for (int pos = 0; pos < len; pos++) {
      final char c = dnicif.charAt(pos);
      if (Character.isDigit(c)) {
        if (control != 0)
          // Dígitos detrás de la letra de control.
          return false;
        dniNumber.append(c);
      } else if (Character.isLetter(c)) {
        if (dniNumber.length() == 0) {
          // NIE.
          int niePos = "XYZ".indexOf(c);
          if (niePos < 0)
            // Error: Solo acepta los valores X, Y, Z.
            return false;
          // Insertar el dígito numérico correspondiente.
          dniNumber.append(niePos);
        } else {
          if (control != 0)
            return false;
          control = c;
        }
      }
    }
    if (dnicif.length() > 0) {
      try {
        // Without digits the value is 0, so the control letter must be T; a lone letter such as
        // "A" fails.
        int dniValue = dniNumber.length() == 0 ? 0 : Integer.parseInt(dniNumber.toString());
        // Example: 12345678 % 23 = 14, so the letter must be Z.
        result = DNI_LETTERS[dniValue % 23] == control;
      } catch (NumberFormatException e) {
        // La cadena es demasiado larga para ser considerada como un DNI.
        result = false;
      }
    }
    return result;
  }

  private static final char [] DNI_LETTERS =
      {'T','R','W','A','G','M','Y','F','P','D','X','B','N','J','Z','S','Q','V','H','L','C','K','E'};

  // isValidCif() comprueba si contiene un CIF válido.
  public static boolean isValidCif(String text) {
    if (text == null)
      return false;
    StringBuilder sb = new StringBuilder();
    final int textLen = text.length();
    for (int i = 0; i < textLen; i++) {
      final char c = text.charAt(i);
      if (Character.isLetterOrDigit(c))
        sb.append(c);
    }
    // El tamaño solamente puede ser 9 caracteres.
    if (sb.length() != 9)
      return false;
    String cifCompany = "ABCDEFGHJKLMNPRQSUVW";
    if (cifCompany.indexOf(sb.charAt(0)) < 0)
      return false;
    // Only positions 1 to 7 must be digits; position 8 is the control.
    for (int i = 1; i < 8; i++) {
      if (! Character.isDigit(sb.charAt(i))) {
        return false;
      }
    }

    int sum = 0;

    /*
     * Sumamos los pares
     */
    for (int i = 2; i < 8; i += 2) {
      sum += sb.charAt(i) - '0';
    }

    /*
     * Sumamos las cifras de los impares multiplicados por dos
     */
    for (int i = 1; i < 8; i += 2) {
      // Each odd-position digit is doubled and its digits added, e.g. 7 gives 14, which counts as
      // 1+4=5.
      int d = 2*(sb.charAt(i) - '0');
      int d1 = d / 10;
      int d2 = d - d1*10;
      sum += d2 + d1;
    }

    sum = 10 - (sum - (sum / 10) * 10);
    // A sum ending in 0 would give 10, which the modulo turns into 0.
    sum = sum % 10;

    // El carácter de control puede ser una letra o un dígito.
    char c = sb.charAt(8);
    // The control may be either the digit itself or the letter at that index, where index 0 is J.
    return (c == CHECKER_CHAR[sum] || c - '0' == sum);
  }

  private static final char [] CHECKER_CHAR = new char [] {'J','A','B','C','D','E','F','G','H','I'};

}
