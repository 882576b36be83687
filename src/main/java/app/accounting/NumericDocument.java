/*
 * Text model for a TimeField. Each insertion or removal clears the owner's time field. When the
 * owner's limitLength is set, an insertion is dropped silently unless every character is a digit,
 * '.' or ':' and the text stays within five characters.
 */
package app.accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class NumericDocument extends FilteredDocument {
    final TimeField owner;

    NumericDocument(final TimeField owner) {
        this.owner = owner;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a)
                          throws BadLocationException {
        // This is cleared before the checks, so even a rejected insertion leaves the owner's time
        // null.
        owner.time = null;
        if (owner.limitLength) {
            for (int i = 0, l = str.length(); i < l; i++) {
                final char ch = str.charAt(i);
                if ((ch < '0' || ch > '9') && ch != '.' && ch != ':')
                    return;
            }
            // The end position sits one past the content, so subtracting one gives the current
            // length; e.g. "12:3" has end offset 5, and inserting "45" gives 5 + 2 - 1 = 6 > 5, so
            // the insertion is dropped.
            if (getEndPosition().getOffset() + str.length() - 1 > 5)
                return;
        }
        super.insertString(offs, str, a);
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        owner.time = null;
        super.remove(offs, len);
    }
}
