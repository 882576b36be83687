/*
 * Shows the owner's text-area caret on focus gain and hides it on loss. While the owner is not
 * listening, focus selects all the text and blur drops the selection.
 */
package app.accounting;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class CaretFocusListener implements FocusListener {
    final MultiLineField owner;

    CaretFocusListener(MultiLineField owner) {
        this.owner = owner;
    }

    public void focusGained(FocusEvent event) {
        owner.textArea.getCaret().setVisible(true);
        if (!owner.listening) {
            String text = owner.textArea.getText();
            // The caret goes to the end and is then moved to 0, so the whole text is selected with
            // the caret at the start.
            owner.textArea.setCaretPosition(text.length());
            owner.textArea.moveCaretPosition(0);
        }
    }

    public void focusLost(FocusEvent event) {
        owner.textArea.getCaret().setVisible(false);
        if (!owner.listening) {
            owner.textArea.setSelectionEnd(owner.textArea.getSelectionStart());
        }
    }
}
