package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Commits the combo box on a plain Enter and consumes the key if the commit
 * is rejected.
 */
final class ComboKeyListener extends KeyAdapter {

    @Override
    public void keyPressed(KeyEvent kev) {
        // Keys that were already consumed, or that have modifiers, are left alone.
        if (((kev.getKeyCode() == KeyEvent.VK_ENTER) && (kev.getModifiersEx() == 0) && !kev.isConsumed())
                && !((ObjectComboBox) kev.getSource()).tryCommit(true)) {
            kev.consume();
        }
    }
}
