/*
 * Plain document for a MultiLineField. Every insertion passes through TextFilter with the owner's
 * listening flag. Removals happen only while listening or when SwingStyle.isTrackedFocus reports
 * false for the text area.
 */
package app.accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MultiLineFilteredDocument extends PlainDocument {
    final MultiLineField owner;

    protected MultiLineFilteredDocument(MultiLineField owner) {
        super();
        this.owner = owner;
    }

    public void insertString(int offset, String str, AttributeSet a)
            throws BadLocationException {
        super.insertString(offset, lib.util.TextFilter.filter(str, owner.listening), a);
    }
    
    public void remove(int offset, int length) throws BadLocationException {
        if (owner.listening || !SwingStyle.isTrackedFocus(owner.textArea)) {
            super.remove(offset, length);
        }
    }
}
