/*
 * Focus handler for one option button: when the button gains focus it is selected if it is
 * enabled, and a disabled button passes focus straight on to the next component.
 */
package app.accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ButtonFocusListener extends FocusAdapter {

    final OptionDialog dialog;
    final OptionButton button;

    ButtonFocusListener(OptionButton button, OptionDialog dialog) {
        super();
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (button.isEnabled()) {
            button.setSelected(true);
        }
        else {
            button.transferFocus();
        }
    }

}
