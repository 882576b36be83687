package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Campo de importe con precisión (cifras en total) y escala (decimales), como DECIMAL(p,s). Se
 * muestra con separador de miles "." y coma decimal (una escala -1 deja libres los decimales, como
 * DECIMAL sin escala); al escribir vale tanto la coma como un único
 * punto como separador decimal (con escala 0, un punto seguido de tres cifras es de miles).
 * getObject y setObject usan {@link BigDecimal}.
 */
public class DecimalField extends ValidatedTextField {

  private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(new Locale("es", "ES"));

  final int precision, scale;
  final boolean allowNegative;
  private BigDecimal value;
  private final DecimalFormat format;

  public DecimalField(int precision, int scale, boolean allowNegative) {
    // Room for the digits, the thousands points, the decimal comma and the sign.
    super(precision + (precision - scale - 1) / 3 + (scale > 0 ? 1 : 0) + (allowNegative ? 1 : 0));
    this.precision = precision;
    this.scale = scale;
    this.allowNegative = allowNegative;
    StringBuilder pattern = new StringBuilder("#,##0");
    if (scale > 0) {
      pattern.append('.');
      for (int i = 0; i < scale; i++) {
        pattern.append('0');
      }
    } else if (scale < 0) {
      pattern.append(".######");
    }
    format = new DecimalFormat(pattern.toString(), SYMBOLS);
    setHorizontalAlignment(RIGHT);
  }

  /** Typing clears the parsed amount, as IntegerDocument does for IntegerField. */
  @Override
  protected javax.swing.text.Document createDefaultModel() {
    return new ColumnLimitedDocument(this) {
      @Override
      public void insertString(int offset, String str, javax.swing.text.AttributeSet a)
          throws javax.swing.text.BadLocationException {
        value = null;
        super.insertString(offset, str, a);
      }

      @Override
      public void remove(int offset, int length) throws javax.swing.text.BadLocationException {
        value = null;
        super.remove(offset, length);
      }
    };
  }

  public DecimalField(int precision, int scale) {
    this(precision, scale, true);
  }

  public DecimalField(int precision) {
    this(precision, 0, true);
  }

  @Override
  public void setText(String text) {
    value = null;
    setTextInternal(text);
  }

  /** Interpreta el texto; lanza NumberFormatException si no es un importe válido. */
  BigDecimal parse(String text) {
    String s = text.trim().replace(" ", "");
    if (s.indexOf(',') >= 0) {
      s = s.replace(".", "").replace(',', '.');
    } else if (s.indexOf('.') != s.lastIndexOf('.') || (scale == 0 && s.length() - s.indexOf('.') == 4)) {
      s = s.replace(".", "");
    }
    BigDecimal result = scale < 0 ? new BigDecimal(s) : new BigDecimal(s).setScale(scale, RoundingMode.HALF_UP);
    if (result.precision() - result.scale() > precision - scale && result.signum() != 0) {
      throw new NumberFormatException("Importe demasiado grande: " + text);
    }
    if (!allowNegative && result.signum() < 0) {
      throw new NumberFormatException("Importe negativo: " + text);
    }
    return result;
  }

  /** El importe del campo; null si está vacío o no es un importe. */
  public BigDecimal getDecimal() {
    if (value == null && !hasBlankContent()) {
      try {
        setDecimal(parse(getText()));
      } catch (NumberFormatException ignore) {
      }
    }
    return value;
  }

  public void setDecimal(BigDecimal decimal) {
    if (decimal != null && scale >= 0) {
      decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
    }
    setTextInternal(decimal == null ? "" : format.format(decimal));
    value = decimal;
  }

  @Override
  public Object getObject() {
    return getDecimal();
  }

  /** Acepta BigDecimal o cualquier Number. */
  @Override
  public void setObject(Object object) {
    setDecimal(object == null || object instanceof BigDecimal ? (BigDecimal) object
        : new BigDecimal(object.toString()));
  }

  @Override
  public boolean validate(boolean strict) {
    if (value == null && !hasBlankContent()) {
      try {
        boolean modified = isModified();
        setDecimal(parse(getText()));
        saveOriginal(modified);
      } catch (NumberFormatException ex) {
        setDecimal(null);
        return strict ? false : super.validate(false);
      }
    }
    return super.validate(strict);
  }
}
