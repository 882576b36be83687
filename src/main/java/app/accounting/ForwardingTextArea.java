/*
 * Text area that lets its MultiLineField handle arrow keys first. Normal key processing runs only
 * if the owner did not consume the event.
 */
package app.accounting;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.Document;

class ForwardingTextArea extends JTextArea {
    final MultiLineField owner;               

    ForwardingTextArea(MultiLineField owner, Document doc, String text,
            int rows, int columns) {
        super(doc, text, rows, columns);
        this.owner = owner;
    }

    protected void processKeyEvent(KeyEvent e) {
        owner.handleArrowKeys(e);
        if (!e.isConsumed()) {
            super.processKeyEvent(e);
        }
    }
}
