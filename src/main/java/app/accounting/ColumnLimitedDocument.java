/*
 * Filters and optionally uppercases text inserted into a ValidatedTextField, reading both flags
 * from the owner on each insert, and drops any insertion that would take the text past the owner's
 * column count.
 */
package app.accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import lib.util.TextFilter;

/**
 * Document model which enforces a column width limit.
 */
class ColumnLimitedDocument extends FilteredDocument {
    final ValidatedTextField owner;

    /**
     * @param field model's owner
     */
    ColumnLimitedDocument(ValidatedTextField field) {
        super();
        owner = field;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a)
        throws BadLocationException
    {
        str = TextFilter.filter(str, false);
        if (owner.upperCase) {
            str = str.toUpperCase();
        }

        // The end offset is the length plus one, so this allows length + inserted <= columns: with
        // 5 columns and 3 characters, "ab" fits, while "abc" is dropped whole rather than
        // truncated.
        if (!owner.limitLength
            || (getEndPosition().getOffset() + str.length()) <= owner.getColumns() + 1)
        {
            super.insertString(offset, str, a);
        }
    }
}
