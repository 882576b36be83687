/*
 * Keeps the owner's dirty flag in step with its text. The first insertion marks it dirty and
 * propagates enabled; a removal that empties the document clears both. Attribute changes are
 * ignored.
 */
package app.accounting;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener {
    final MultiLineField owner;

    DocumentChangeListener(MultiLineField owner) {
        this.owner = owner;
    }

    public void insertUpdate(DocumentEvent event) {
        if (!owner.dirty) {
            owner.dirty = true;
            owner.propagateEnabled(true);
        }
    }

    public void removeUpdate(DocumentEvent event) {
        if (owner.textArea.getDocument().getLength() == 0) {
            owner.dirty = false;
            owner.propagateEnabled(false);
        }
    }

    public void changedUpdate(DocumentEvent event) {
    }
}
