/*
 * Lays out and paints an image element as a fixed-size icon from the given ScalableIcon, sized by
 * its width and height. Vertical alignment follows the element's align attribute when it is top or
 * middle and the icon's own alignment otherwise; caret mapping treats the whole icon as one step.
 */
package app.accounting;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

// ICON VIEW
class IconView extends View {
    private ScalableIcon icon;
    IconView(Element elem, ScalableIcon ico) {
        super(elem);
        icon = ico;
    }
    public float getPreferredSpan(int axis) {
        switch(axis) {
            case View.X_AXIS: return icon.getIconWidth();
            case View.Y_AXIS: return icon.getIconHeight();
            default: throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }
    public float getAlignment(int axis) {
        // Only the vertical axis is customised; any other align value, such as bottom, keeps the
        // icon's default.
        if (axis!=View.Y_AXIS) return super.getAlignment(axis);
        Object a = getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN);
        float v = icon.getVerticalAlignment();
        if (a!=null) {
            String s = a.toString();
            if ("top".equals(s)) v = 0f;
            else if ("middle".equals(s)) v = 0.5f;
        }
        return v;
    }
    public void paint(Graphics g, Shape s) {
        Rectangle r;
        if (s instanceof Rectangle) r = (Rectangle)s;
        else r = s.getBounds();
        g.drawImage(icon.getImage(), r.x, r.y, icon.getIconWidth(),
            icon.getIconHeight(), icon.getImageObserver());
    }
    public Shape modelToView(int pos, Shape a, Position.Bias b) {
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        if (pos>=p0 && pos<=p1) {
            Rectangle r1 = a.getBounds();
            // Gives a zero-width rectangle at the left edge for the start offset and at the right
            // edge for the end offset.
            if (pos==getEndOffset()) r1.x+=r1.width;
            r1.width=0;
            return r1;
        }
        return null;
    }
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        Rectangle alloc = (Rectangle)a;
        // A point left of the allocation's right edge maps to the start offset, anything beyond it
        // to the end.
        if (x<alloc.x+alloc.width) {
            bias[0] = Position.Bias.Forward;
            return getStartOffset();
        }
        bias[0] = Position.Bias.Backward;
        return getEndOffset();
    }
}
