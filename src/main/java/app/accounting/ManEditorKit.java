/*
 * HTML editor kit that builds views through one shared ManViewFactory and removes link underlines
 * in its own style sheet.
 */
package app.accounting;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

// VIEW FACTORY
class ManEditorKit extends HTMLEditorKit {
    private static final ViewFactory VIEW_FACTORY = new ManViewFactory();
    ManEditorKit() {
        getStyleSheet().addRule("A { text-decoration: none; }");
    }
    public ViewFactory getViewFactory() {
        return VIEW_FACTORY;
    }
}
