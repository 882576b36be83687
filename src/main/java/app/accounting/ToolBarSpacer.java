/*
 * Invisible toolbar filler whose preferred size is recomputed on each call: the dialog content
 * pane width minus the toolbar's current width, by 1 high.
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JToolBar;

final class ToolBarSpacer extends JComponent {
    final BaseDialog frame;
    final JToolBar toolBar;

    ToolBarSpacer(final BaseDialog dialog,
                                 final JToolBar bar) {
        this.frame = dialog;
        this.toolBar = bar;
    }

    public Dimension getPreferredSize() {
        final Dimension d = frame.getContentPane().getSize();
        final Dimension r = toolBar.getSize();
        // E.g. a content pane 800 wide and a toolbar 600 wide give a preferred size of 200 by 1.
        return new Dimension(d.width - r.width, 1);
    }
}
