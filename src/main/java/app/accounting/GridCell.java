/*
 * Wraps one editor component at a column and row of the record grid, gives it the grid's borders
 * and its focus and key handling, and forwards value access to it. Focusing a cell moves the
 * grid's cursor, and only enabled text fields are ever highlighted.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

class GridCell implements lib.util.ValueHolder {

  final int column;

  final int row;

  final lib.util.ValueHolder component;

  final RecordGrid owner;

  GridCell(RecordGrid owner, int column, int row, lib.util.ValueHolder component) {
    this.owner = owner;

    this.column = column;
    this.row = row;
    this.component = component;

    Color shadeColor = row == 0 ? SwingStyle.shadeColor : SwingStyle.lightShadeColor;
    // The left line always uses the darker shade; the top line is darker only on row 0.
    CompoundBorder cellBorder = new CompoundBorder(new MatteBorder(0, 1, 0, 0, SwingStyle.shadeColor), new MatteBorder(1, 0, 0, 0, shadeColor));
    ((JComponent) component).setBorder(new CompoundBorder(cellBorder, SwingStyle.outerBorder));

    if (component instanceof ValidatedTextField) {
      ValidatedTextField textField = (ValidatedTextField) component;
      // Removing the verifier lets focus leave a field without verification, and black-on-white
      // selection colors make selected text look unselected.
      textField.setInputVerifier(null);
      textField.setSelectedTextColor(Color.black);
      textField.setSelectionColor(Color.white);
    }

    ((Component) this.component).addFocusListener(new GridFocusListener(this, owner));
    ((Component) this.component).addKeyListener(new GridKeyHandler(this, owner));
  }

  /**
   * True means no later column in the first row is enabled.
   */
  boolean isLastEnabled(int column) {
    for (int next = column + 1; next < owner.columns.size(); next++) {
      if (owner.getCell(next, 0).isEnabled()) return false;
    }
    return true;
  }

  final JComponent getComponent() {
    return (JComponent) component;
  }

  @Override
  public Object getObject() {
    return component.getObject();
  }

  @Override
  public void setObject(Object object) {
    component.setObject(object);
    // A value set from code clears the edit highlight.
    setHighlight(false);
  }

  final void focus() {
    owner.cursorColumn = column;
    owner.cursorRow = row;

    JComponent field = (JComponent) component;

    // A text field that already has focus gets its text selected, since asking for focus again
    // would change nothing.
    if (field.hasFocus() && field instanceof ValidatedTextField) {
      ((ValidatedTextField) field).selectAll();
    } else {
      field.requestFocusInWindow();
    }
  }

  final boolean isEnabled() {
    return ((JComponent) component).isEnabled();
  }

  void setHighlight(boolean value) {
    if (component instanceof ValidatedTextField && ((ValidatedTextField) component).isEnabled()) {
      ((ValidatedTextField) component).setBackground(value ? SwingStyle.accentColor : Color.white);
    }
  }

}
