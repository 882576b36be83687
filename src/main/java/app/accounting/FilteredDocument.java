package app.accounting;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Base of the documents that filter what is typed into a field. Text set by the program replaces
 * the whole content and is not cut by the field's column limit.
 */
public class FilteredDocument extends PlainDocument {

  public String getTextValue() {
    try {
      return getText(0, getLength());
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public String currentText() {
    return getTextValue();
  }

  public boolean isBlank() {
    return getTextValue().trim().isEmpty();
  }

  public void setTextValue(ValidatedTextField field, String text) {
    // The field's column limit is switched off for this replace and restored in finally, so
    // program-set text is never cut and a failing replace still leaves the flag as it was.
    boolean limit = field.limitLength;
    field.limitLength = false;
    try {
      replace(0, getLength(), text, null);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    } finally {
      field.limitLength = limit;
    }
  }

  /**
   * Leaves the field's limit flag untouched, unlike setTextValue.
   */
  public void replaceText(javax.swing.text.JTextComponent field, String text) {
    try {
      replace(0, getLength(), text, null);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }
}
