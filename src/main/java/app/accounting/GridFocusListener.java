/*
 * Tracks the focused cell as the grid cursor and, when focus leaves a text cell, keeps it
 * highlighted only if its value differs from the stored record.
 */
package app.accounting;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class GridFocusListener implements FocusListener {

  final RecordGrid owner;

  final GridCell cell;

  GridFocusListener(GridCell cell, RecordGrid owner) {
    this.cell = cell;
    this.owner = owner;
  }

  @Override
  public void focusGained(FocusEvent event) {
    cell.owner.cursorColumn = cell.column;
    cell.owner.cursorRow = cell.row;

    cell.setHighlight(true);
  }

  @Override
  public void focusLost(FocusEvent event) {
    if (!(cell.component instanceof ValidatedTextField)) return;

    ValidatedTextField field = (ValidatedTextField) cell.component;

    int tableIndex = cell.row + cell.owner.scrollOffset;
    if (tableIndex < cell.owner.records.size()) {
      // Record values sit one position past the grid column, so grid column 0 reads value 1; rows
      // past the loaded records are highlighted for any non-null entry.
      Object original = ((DataRow) cell.owner.records.get(tableIndex)).getValue(cell.column + 1);
      cell.setHighlight(!lib.util.ObjectUtil.equal(field.getObject(), original));
    } else {
      cell.setHighlight(field.getObject() != null);
    }
  }
}
