/*
 * Metal combo box UI whose popup is a ScrollingComboPopup built for its combo box.
 */
package app.accounting;

import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

class ComboUi extends MetalComboBoxUI {

    @Override
    protected ComboPopup createPopup() {
        return new ScrollingComboPopup(comboBox);
    }
}
