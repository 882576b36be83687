package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key listener which allows ENTER key to cancel the event if fields aren't valid.
 */
final class ValidatingEnterKeyListener extends KeyAdapter
{
    ValidatingEnterKeyListener() {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only plain Enter is checked; modified Enter and events already consumed pass through
        // untouched.
        if (e.getKeyCode() == KeyEvent.VK_ENTER
            && e.getModifiersEx() == 0
            && !e.isConsumed())
        {
            // The listener must be attached only to ValidatedTextField. Any other source fails
            // this cast.
            ValidatedTextField field = (ValidatedTextField) e.getSource();
            if (!field.validate(true)) {
                // Consuming a failed Enter stops later listeners and the field's action from
                // acting on invalid content.
                e.consume();
            }
        }
    }
}
