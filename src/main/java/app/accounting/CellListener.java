package app.accounting;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import lib.util.ValueHolder;

/**
 * Default listener for standard cell components.
 * Editing controls for cell values, such as text fields, have their focus, key and mouse events 
 * managed in this listener.
 */
class CellListener implements FocusListener, KeyListener, MouseListener, ValueHolder {

	private final int row, column;
	
	final ValueHolder target;
	final DataGrid grid;
	
	/**
	 * Creates a default cell listener and stores the component to listen for.
	 * 
	 * @param row index position of the cell component.
	 * @param column index position of the cell component.
	 * @param target the component to listen to, whose value can be manipulated via the <code>ValueHolder</code> interface.
	 */
	CellListener(DataGrid grid, int row, int column, ValueHolder target) {
		
		this.grid 		= grid;
		this.row 		= row;
		this.column 	= column;
		this.target 	= target;

		component().setBorder(column == 0 ? DataGrid.headerRightBorder : DataGrid.headerRightBorderAlt); 
		grid.styleComponent(component(), false);
		
		component().addFocusListener(this);
		component().addMouseListener(this);
		
		if (target instanceof ValidatedTextField) {
		    				
			ValidatedTextField text = (ValidatedTextField) target;
			
			text.setSelectedTextColor(Color.black);
			text.setSelectionColor(Color.white);
			text.addKeyListener(this);
		}
	}
	
	/**
	 * Easy access to the component being listened to with the right class reference.
	 */
	final JComponent component() { return (JComponent) target;	}
	
    @Override public Object getObject() { return target.getObject(); }
    @Override public void setObject(Object o) { target.setObject(o); }
    
	void activate(boolean focus) {
		   
		// In this grid the cell's row field is the query index and its column field the displayed
		// row, so the two are stored crosswise here and in focusGained.
		grid.queryIndex = row;
		grid.currentRow = column;

	    JComponent component = (JComponent) target;

	    if (focus && !component.isFocusOwner()) {
	        component.requestFocusInWindow();
	    }
	    else if (component instanceof ValidatedTextField) {
	        ((ValidatedTextField) component).selectAll();
	    }
	}
	
	/**
	 * Is the listener's cell component in fact a current focus owner?
	 */
	final boolean hasFocus() { return ((JComponent) target).isFocusOwner(); }
	
	/**
	 * Is the listener's cell component enabled.
	 */
	final boolean isComponentEnabled() { return ((JComponent) target).isEnabled(); }

	/**
	 * Enables or disables the listener's cell component, preserving its current background color.
	 */
	final void setComponentEnabled(boolean enabled) {
		
		JComponent component = (JComponent) target;  
		
		if (component.isEnabled() != enabled) {

			// Swing may change the background when enabling, so it is saved and restored.
			Color background = component.getBackground();
			
			component.setEnabled(enabled);
			component.setBackground(background);
		}
	}

	@Override public void focusGained(FocusEvent e) {

		// Cells at or past the page size, or any cell while the grid is disabled, do not change
		// the selection.
		if (column >= grid.pageSize || !grid.enabled) 
			return;
		
		// Focusing a cell of another query index reloads the window around it; errors from the
		// reload are shown rather than thrown back to the focus system.
		if (grid.queryIndex != row) { // the focused cell is not at the current query index
			
			try {
				grid.selectPending = true;
				grid.updateCellHooks(column);
				grid.loadWindow(row, column, false, true);
			}
			catch (AssertionError | Exception ex) {
				grid.showError(ex);
			}
		}
		else { // no current selection changes
			
			JComponent focusC = grid.getCell(0, column).component();
			int 	  focusY = focusC.getY();
			int		  focusH = focusC.getHeight();
			int		  focusW = grid.gridPanel.getWidth();
			
			// With no marked row, oldY equals focusY and only the focused row is repainted.
			int oldY = grid.markedRow >= 0 ? grid.getCell(0, grid.markedRow).component().getY() 
										   : focusY;
			
			grid.currentRow = column;		
			grid.markCurrentRow();
	    	// One rectangle from the higher of the two rows down past the lower; with focusY 40,
	    	// oldY 10 and height 20 it spans y 10 to 70.
	    	grid.gridPanel.repaint(0, 									// repaint this and the previously marked row
	    						   Math.min(focusY, oldY), 				// in one rectangle
	    						   focusW, 
	    						   focusH + Math.abs(focusY - oldY));
		}
		
		grid.fireOnSelect();
		grid.fireOnBoundary();
	}

	@Override public void focusLost(FocusEvent e) {

		if (column >= grid.pageSize) return;
		
		if (target instanceof ValidatedTextField)
			((ValidatedTextField) target).revert();
	}
		
	@Override public void keyPressed(KeyEvent e) {	
		
		try {
			int rowDelta = 0;
			int colDelta = 0;
			
			// Key events are only registered for ValidatedTextField targets, so this cast holds.
			ValidatedTextField text = (ValidatedTextField) target;
			
			switch (e.getKeyCode()) {
			case KeyEvent.VK_DOWN:	text.revert(); rowDelta =  0; colDelta =  1; break;
			case KeyEvent.VK_UP:	text.revert(); rowDelta =  0; colDelta = -1; break;
			
			case KeyEvent.VK_LEFT:
				// Any modifier leaves the key to the text field.
				if (e.getModifiersEx() != 0) return; // don't trash control+left key combination inside a text field
				
				// With no selection and the caret not at the start, left arrow moves the caret
				// inside the text instead of leaving the cell.
				if (text.getSelectionEnd() != 0 &&
					text.getSelectionStart() == text.getSelectionEnd())
					break;
				
				text.revert(); rowDelta = -1; colDelta =  0;  
				 
				break;
			
			case KeyEvent.VK_RIGHT: 
				if (e.getModifiersEx() != 0) return; // don't trash control+right key combination inside a text field
				
				// With no selection and the caret not at the end, right arrow moves the caret
				// inside the text instead of leaving the cell.
				if (text.getSelectionStart() == text.getSelectionEnd() &&
					text.getSelectionStart() != text.getText().length())
					break;
					
				text.revert(); rowDelta =  1; colDelta =  0; 
				
				break;
				
			case KeyEvent.VK_PAGE_DOWN: 
				text.revert();
				grid.nextButton.doClick();
				return;
			
			case KeyEvent.VK_PAGE_UP: 	
				text.revert();
				grid.prevButton.doClick();
				return;
			
			case KeyEvent.VK_HOME: 		
				// Only Ctrl alone counts; Ctrl+Shift+Home is ignored here.
				if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK)
					grid.firstButton.doClick();
				return;
				
			case KeyEvent.VK_END:  		
				if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK)
					grid.lastButton.doClick(); 		
				
				return;

			case KeyEvent.VK_ENTER:
				if (e.getModifiersEx() != 0) return;

				// Enter on an unchanged field refreshes; on a changed field it rebuilds the row
				// buffer in the order of the choice options.
				if (!text.isModified()) { // no modifications in the text field?
					
					grid.setNavigable(false);
					grid.fireOnRefresh();
				}
				else {
					grid.updateCellHooks(column);
					
					int 		 sourceIndex = 0;
					int 		 targetIndex = 0;
					
					ChoiceSpec spec = grid.columns.get(row);										
					DataRow 	 querySpot = new DataRow(spec.options);
					
					// Key columns are indexed from 1, the same base columnIndex uses, where 0
					// means not found.
					for (int k = 1; k <= grid.keyCount; k++) {
						
						String key = querySpot.getColumnName(k); // copy the key values first
						
						querySpot.setValueByName(key, grid.rowBuffer.getValueByName(key));
					}
					
					for (String name: spec.options) {		
						if (name.equals(spec.selected))		 // copy data up to but not including current selection
							break;							 // into the querySpot
						else {

							querySpot.setValueByName(name, grid.rowBuffer.getValueByName(name));
						}	
					}
												 
					targetIndex = querySpot.    columnIndex(spec.selected); // shift the impending value into a holding spot
					sourceIndex = grid.rowBuffer.columnIndex(spec.selected);
					
					// A zero index means the selected name is absent, so the edit is dropped.
					if (targetIndex == 0 || sourceIndex == 0) { // selected column missing from either row
						
						if (target instanceof ValidatedTextField) ((ValidatedTextField) target).revert();
						
						return;
					}
					
					querySpot.setValue(targetIndex, grid.rowBuffer.getValue(sourceIndex)); // into the query spot
	
					// The row buffer keeps only the keys, the options before the selection and the
					// selected value; later options are cleared.
					grid.rowBuffer.clearValues();
					grid.rowBuffer.copyFrom(querySpot); 			 // update the row buffer to reflect the new order
									
					grid.loadWindow(row, column, false, true);
					grid.fireOnSelect();
				}
									
				return;

			default: return; 
			}
		
			// Reached only after a caret move inside the text, which needs no focus change.
			if (rowDelta == 0 && colDelta == 0) return;		

			int nextRow = row + rowDelta;
			int nextColumn = column + colDelta;
						
			// Steps past disabled cells in the arrow direction until an enabled one is found or
			// the grid edge is reached.
			while (nextRow >= 0 && nextRow < grid.columns.size() && 
				   nextColumn >= 0 && nextColumn < grid.pageSize) {
				
				 JComponent next  = grid.getCell(nextRow, nextColumn).component();
						    															
				 if (next.isEnabled()) {
					 
					 next.requestFocusInWindow(); return;
				 }
				 
				 nextRow += rowDelta;
				 nextColumn += colDelta;
			}
			
			// Moving above the first displayed row asks the grid to replace the current row.
			if (nextColumn < 0) {

				grid.replaceCurrent(null);
				grid.fireOnSelect();
				grid.gridPanel.repaint();
			}
			else if (nextColumn >= grid.rowCount)
			{
				grid.insertIfInRange(null);
				grid.fireOnSelect();
				grid.gridPanel.repaint();
			}
		}
		catch (AssertionError | Exception ex) {
		
			grid.showError(ex);
			return;
		}
	}
	
	@Override public void keyReleased(KeyEvent e) { /* does nothing */ }
	@Override public void keyTyped   (KeyEvent e) { /* does nothing */ }
	
	@Override public void mouseClicked(MouseEvent e) {   /* does nothing */	}
	@Override public void mouseEntered(MouseEvent e) {   /* does nothing */ }
	@Override public void mouseExited(MouseEvent e)  {   /* does nothing */ }
	
	@Override public void mousePressed(MouseEvent e) {
		
		// Clicks act on the cell of this column at the current query index, not on the clicked
		// cell itself.
		CellListener listener = grid.getCell(grid.queryIndex, column);
	
		if (listener.isComponentEnabled()) {
			
			switch (e.getClickCount()) {
			
			case 1:
				// A single click only moves focus when the clicked component is disabled; enabled
				// components take focus themselves.
				if (!((JComponent) target).isEnabled()) {
					
					listener.activate(true);
				}
	
				break;
	
			case 2:
				ValidatedTextField text = (target instanceof ValidatedTextField ? (ValidatedTextField) target : null);
				
				if (text != null) {
					
					if (!text.isModified()) {
				
						grid.setNavigable(false);
						grid.fireOnRefresh();
					}
				}
			}
		}
		else if (e.getClickCount() == 1) {
			
			// A click on a column with no enabled cell at the current query index reports an empty
			// spot.
			grid.fireOnEmpty();
		}
	}

	@Override public void mouseReleased(MouseEvent e) { /* does nothing */ }
}
