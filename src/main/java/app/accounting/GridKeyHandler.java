/*
 * Moves through the record grid from the keyboard, committing the current row before each move and
 * skipping disabled cells. Enter saves or deletes the row, arrows move one cell, and Page Up/Down
 * and Ctrl+Home/End press the grid's navigation buttons.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class GridKeyHandler extends KeyAdapter {

  final GridCell cell;

  final RecordGrid owner;

  GridKeyHandler(GridCell cell, RecordGrid owner) {
    this.cell = cell;
    this.owner = owner;
  }

  @Override
  public void keyPressed(KeyEvent keyEvent) {
    if (keyEvent.isConsumed()) return;

    ValidatedTextField field = cell.component instanceof ValidatedTextField ? (ValidatedTextField) cell.component : null;

    int columnOffset = 0;
    int rowOffset = 0;
    
    switch (keyEvent.getKeyCode()) {

    case KeyEvent.VK_ENTER:
      try {
        // An empty first column on Enter deletes the row; otherwise the row is saved and the
        // cursor moves right, or on the last enabled column the row is saved with true.
        if (owner.getCell(0, cell.row).getObject() == null) {
          owner.cursorRow = cell.row;
          owner.deleteRow();
        } else if (!cell.isLastEnabled(cell.column)) {
          owner.updateRows(false);
          columnOffset = 1;
        } else {
          owner.updateRows(true);
        }
      } catch (Exception e) {
        owner.reportError(e);
      }
      break;

    // Left leaves the field only when the caret is at the start or some text is selected.
    case KeyEvent.VK_LEFT: if (field.getSelectionEnd() == 0 || field.getSelectionStart() != field.getSelectionEnd()) {
        owner.commitCurrentRow();
        columnOffset = -1;
      }
      break;
      
    // Right stays inside the field while nothing is selected and the caret is not at the end.
    case KeyEvent.VK_RIGHT: if (field.getSelectionStart() == field.getSelectionEnd() && field.getSelectionStart() != field.getText().length()) {
        break;
      }
      owner.commitCurrentRow();
      columnOffset = 1;
      break;
      
    case KeyEvent.VK_UP:
      owner.commitCurrentRow();
      rowOffset = -1;
      break;
      
    case KeyEvent.VK_DOWN:
      owner.commitCurrentRow();
      rowOffset = 1;
      break;

    case KeyEvent.VK_PAGE_UP:
      owner.commitCurrentRow();
      owner.prevButton.doClick();
      return;

    case KeyEvent.VK_PAGE_DOWN:
      owner.commitCurrentRow();
      owner.nextButton.doClick();
      return;

    case KeyEvent.VK_HOME:
      if (keyEvent.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
        owner.commitCurrentRow();
        owner.firstButton.doClick();
      }
      return;

    case KeyEvent.VK_END:
      if (keyEvent.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
        owner.commitCurrentRow();
        owner.lastButton.doClick();
      }
      return;
    
    default: 
      return;
    }

    // Enter on the last enabled column, and the Left and Right cases that stay in the field, end
    // here.
    if (columnOffset == 0 && rowOffset == 0) return;
     
    int column = cell.column + columnOffset;
    int row = cell.row + rowOffset;
    // Steps past disabled cells in the chosen direction; for example, Down from row 3 with 5
    // visible rows tries row 4 and, if it is disabled, leaves the loop at row 5.
    while (column >= 0 && column < owner.columns.size() && row >= 0 && row < owner.visibleRowCount) {
      GridCell nextCell = owner.getCell(column, row);
      if (nextCell.isEnabled()) {
        if (columnOffset == 0) {
          owner.cursorRow = row;
        } else {
          owner.cursorColumn = column;
        }
        nextCell.focus();
        return;        
      }
      column += columnOffset;
      row += rowOffset;
    }
      
    // Running off the top or bottom scrolls the grid; running off the left or right edge does
    // nothing.
    if (row < 0) {
      owner.scrollUp(null);
    } else if (row >= owner.visibleRowCount) {
      owner.scrollDown(null);
    }
  }
}
