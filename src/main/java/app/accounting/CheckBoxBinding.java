/*
 * Maps a value onto the editor's password field and access box: a non-null value fills the field
 * and ticks the box, and reading gives the field's value only while the box is ticked, otherwise
 * null.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class CheckBoxBinding extends SimpleValueHolder {
  final UsersFrame context;
  final UserEditor panel;
  
  CheckBoxBinding(UserEditor p, UsersFrame c) {
    panel = p;
    context = c;
  }
  
  @Override
  public void setObject(Object o) {
    panel.passwordField.setObject(o);
    panel.allowAccess.setSelected(o != null);
  }
  
  @Override
  public Object getObject() {
    return panel.allowAccess.isSelected() ? panel.passwordField.getObject() : null;
  }
}
