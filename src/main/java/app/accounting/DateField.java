package app.accounting;

import java.util.Date;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * Campo de fecha. Acepta "dd/mm/aaaa" o "dd-mm-aa" y también sólo cifras: "d" o "dd" (día del mes
 * actual), "ddmm", "ddmmaa" y "ddmmaaaa"; los años de dos cifras son del 2000. La fecha se muestra
 * como dd/mm/aaaa. getObject y setObject usan {@link XDate}.
 */
public class DateField extends ValidatedTextField {

  /** Fecha interpretada; null hasta que se interpreta el texto. */
  XDate date;

  public DateField() {
    super(10);
  }

  /** Typing clears the parsed date, as IntegerDocument does for IntegerField. */
  @Override
  protected javax.swing.text.Document createDefaultModel() {
    return new ColumnLimitedDocument(this) {
      @Override
      public void insertString(int offset, String str, javax.swing.text.AttributeSet a)
          throws javax.swing.text.BadLocationException {
        date = null;
        super.insertString(offset, str, a);
      }

      @Override
      public void remove(int offset, int length) throws javax.swing.text.BadLocationException {
        date = null;
        super.remove(offset, length);
      }
    };
  }

  public DateField(boolean optional) {
    this();
    setOptional(optional);
  }

  @Override
  public void setText(String text) {
    date = null;
    setTextInternal(text);
  }

  /** Interpreta el texto; lanza IllegalArgumentException si no es una fecha. */
  public XDate parseInput() {
    String text = getText().trim();
    if (text.isEmpty()) {
      return null;
    }
    GregorianCalendar today = new GregorianCalendar();
    int d, m = today.get(GregorianCalendar.MONTH) + 1, y = today.get(GregorianCalendar.YEAR);
    String[] parts = text.split("[^0-9]+");
    try {
      if (parts.length == 1) {
        String s = parts[0];
        int n = s.length();
        if (n != 1 && n != 2 && n != 4 && n != 6 && n != 8) {
          throw new IllegalArgumentException();
        }
        d = Integer.parseInt(s.substring(0, Math.min(2, n)));
        if (n >= 4) {
          m = Integer.parseInt(s.substring(2, 4));
        }
        if (n >= 6) {
          y = Integer.parseInt(s.substring(4));
        }
      } else if (parts.length <= 3 && !parts[0].isEmpty()) {
        d = Integer.parseInt(parts[0]);
        m = Integer.parseInt(parts[1]);
        if (parts.length == 3) {
          y = Integer.parseInt(parts[2]);
        }
      } else {
        throw new IllegalArgumentException();
      }
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Fecha errónea: " + text);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Fecha errónea: " + text);
    }
    if (y < 100) {
      y += 2000;
    }
    XDate result = new XDate(y, m, d);
    // The calendar is lenient, so 31/02 would roll over; such dates are rejected.
    if (result.getDia() != d || result.getMes() != m || result.getAnyo() != y) {
      throw new IllegalArgumentException("Fecha errónea: " + text);
    }
    return result;
  }

  /** La fecha del campo; null si está vacío o no es una fecha. */
  public XDate parseDate() {
    if (date == null && !hasBlankContent()) {
      try {
        setDate(parseInput());
      } catch (IllegalArgumentException ex) {
      }
    }
    return date;
  }

  public XDate getDate() {
    return parseDate();
  }

  public void setDate(XDate date) {
    setTextInternal(date == null ? "" : date.getDMY());
    this.date = date;
  }

  @Override
  public Object getObject() {
    return parseDate();
  }

  /** Acepta XDate o cualquier Date. */
  @Override
  public void setObject(Object object) {
    setDate(object == null || object instanceof XDate ? (XDate) object : new XDate((Date) object));
  }

  @Override
  public boolean validate(boolean strict) {
    if (date == null && !hasBlankContent()) {
      try {
        boolean modified = isModified();
        setDate(parseInput());
        saveOriginal(modified);
      } catch (IllegalArgumentException ex) {
        // As in IntegerField: in strict mode a wrong date fails, otherwise the field is emptied.
        setDate(null);
        return strict ? false : super.validate(false);
      }
    }
    return super.validate(strict);
  }
}
