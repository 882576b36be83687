/*
 * Adds the search handler's listener to the owning grid context's extraOne on focus gain and
 * removes it on focus loss; each event looks up the context again through getContext().
 */
package app.accounting;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/** Registers the search listener while the text field has the focus. */
class FocusHandler implements FocusListener {
  final FocusSearchHandler handler;
  final RecordGrid owner;
  FocusHandler(FocusSearchHandler handler, final RecordGrid owner) {
    this.handler = handler;
    this.owner = owner;
  }
  @Override
  public void focusGained(FocusEvent e) {
    owner.getContext().extraOne.add(handler.listener);
  }
  @Override
  public void focusLost(FocusEvent e) {
    owner.getContext().extraOne.remove(handler.listener);
  }
}
