/*
 * Chooses views for help pages: an image whose src ends in .png and contains /img/ is drawn from
 * IconRegistry when it has that icon, a div of class youtube is hidden, and anything else gets the
 * standard HTML view.
 */
package app.accounting;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

// VIEW FACTORY
class ManViewFactory extends HTMLEditorKit.HTMLFactory {
    public View create(Element elem) {
        String s = (String)elem.getAttributes().getAttribute(HTML.Attribute.SRC);
        if (s!=null && s.endsWith(".png")) {
            final String q = "/img/";
            // Example: src "../img/save.png" gives the key "save.png"; an unknown key falls
            // through to the default view.
            int i = s.indexOf(q);
            if (i>=0) {
                ScalableIcon n = IconRegistry.getIcon(s.substring(i+q.length()));
                if (n!=null) return new IconView(elem, n);
            }
        }
        Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
        Object clazz = elem.getAttributes().getAttribute(HTML.Attribute.CLASS);
        if (name!=null && "div".equals(name.toString()) &&
            clazz!=null && "youtube".equals(clazz.toString())
        ) {
            return new HiddenInlineView(elem);
        }
        return super.create(elem);
    }
}
