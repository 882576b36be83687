/*
 * Wraps an icon in a JLabel whose minimum and preferred heights are forced to one less than the
 * owning DataGrid's header height, while the widths still come from the label's own sizing.
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

class HeightLabel extends JLabel {
    final DataGrid owner;

    HeightLabel(DataGrid p_owner, Icon p_icon) {
        super(p_icon);
        this.owner = p_owner;
    } // constructor

    @Override
    public Dimension getMinimumSize() {
        Dimension result = super.getMinimumSize();
        // The header height is asked of the owner on every call rather than cached.
        result.height = (owner.headerHeight() - 1);
        return (result);
    } // getMinimumSize

    @Override
    public Dimension getPreferredSize() {
        Dimension result = super.getPreferredSize();
        result.height = (owner.headerHeight() - 1);
        return (result);
    } // getPreferredSize

} // end class
