/*
 * Inline view that takes no preferred space and paints nothing, so its element stays in the
 * document without showing.
 */
package app.accounting;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.html.InlineView;

// VIEW
class HiddenInlineView extends InlineView {
    HiddenInlineView(Element element) {
        super(element);
    }
    public float getPreferredSpan(int axis) {
        return 0f;
    }
    public void paint(Graphics g, Shape allocation) {}
}
