/*
 * Keeps the dialog's content pane from holding focus. When the pane gains focus it passes focus
 * forward, or backward when focus came from the component that follows the pane in the dialog's
 * traversal policy.
 */
package app.accounting;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ContentFocusListener extends FocusAdapter {

    final OptionDialog dialog;

    ContentFocusListener(OptionDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void focusGained(FocusEvent event) {
    	FocusTraversalPolicy policy = dialog.getFocusTraversalPolicy();
    	Component component = event.getComponent();
    	Component opposite = event.getOppositeComponent();
    	// Going backward in that case avoids handing focus straight back to the component it just
    	// left. A pane that refocuses itself goes forward.
    	if (component == opposite || policy.getComponentAfter(dialog, component) != opposite) {
    		component.transferFocus();
    	}
    	else {
    		component.transferFocusBackward();
    	}
    }

}
