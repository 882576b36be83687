package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** A date typed over the one a dialog proposes (Crear ejercicio) is the date the dialog reads. */
class DateFieldTest {

  @Test
  void typedTextReplacesTheProposedDate() throws Exception {
    DateField field = new DateField();
    field.setDate(new XDate(2026, 1, 1));
    // All the proposed text is removed first, so the typed date is not mixed with it.
    field.getDocument().remove(0, field.getDocument().getLength());
    field.getDocument().insertString(0, "01-01-2027", null);
    assertEquals(new XDate(2027, 1, 1), field.getDate());
    field.getDocument().remove(0, field.getDocument().getLength());
    // 31 February is not a date. The field must give null rather than a date rolled over into
    // March.
    field.getDocument().insertString(0, "31-02-2027", null);
    assertNull(field.getDate());
  }
}
