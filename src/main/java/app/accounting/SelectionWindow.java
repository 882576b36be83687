/*
 * A BaseAction that only passes its owner window and option text to the superclass.
 */
package app.accounting;

public class SelectionWindow extends BaseAction {

    public SelectionWindow(final ApplicationWindow p_menuMsg, final String p_optionMsg) {
        super(p_menuMsg, p_optionMsg);
    } // constructor

}
