/*
 * Records a form field as its MemoriaPanel's focusedField whenever that field gains focus, so the
 * panel's reset and undo actions can target it.
 */
package app.accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import lib.util.ValueHolder;

class FocusTracker extends FocusAdapter {
  final ValueHolder field;
  final MemoriaPanel owner;

  FocusTracker(MemoriaPanel owner, ValueHolder field) {
    this.owner = owner;
    this.field = field;
  }

  @Override
  public void focusGained(FocusEvent e) {
    owner.focusedField = field;
  }
}
