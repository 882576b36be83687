package app.accounting;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ValueHolder;

/**
 * Default listener for function cells.
 * 
 * The cell's value is computed by applying the column's function to a row and is
 * written to the attached component.
 */
class FunctionCellListener implements MouseListener  {

	private final int column;
	private final ValueHolder target;
	private final Function function;
	
	final DataGrid grid;
	
	FunctionCellListener(DataGrid grid, int column, ValueHolder target, FunctionSpec spec) {
		
		this.grid 		= grid;
		this.column 	= column;
		this.target 	= target;
		this.function 	= spec.function;
		
		component().setBorder(column == 0 ? DataGrid.headerRightBorder : DataGrid.headerRightBorderAlt); 
		grid.styleComponent(component(), false);
		
		component().addMouseListener(this);
	}
	
	/**
	 * Easy access to the component being listened to with the right class reference.
	 */
	final JComponent component() { return (JComponent) target; }
	
	final Object getValue() { return target.getObject(); }
	
    void setValue(Object value) { target.setObject(value); }
 
    /**
     * Evaluates on the grid's checked row for this data when one exists, otherwise on a copy of
     * the scratch row filled from the given row, so the function never receives the caller's row
     * itself.
     */
    void applyFunction(DataRow row) {

    	DataRow check = null;
    	
    	if (grid.checked != null) check = grid.getCheckedRow(row);
    	
    	if (check == null) {
    		
        	check = grid.scratch.copy();
    		check.copyFrom(row);	
    	}
    	
    	setValue(function.apply(check));
    }
    
	@Override public void mousePressed(MouseEvent e) {
		
		// Unlike CellListener, any single click activates the current query index cell, since
		// function cells never take input focus.
		CellListener listener = grid.getCell(grid.queryIndex, column);
	
		if (listener.isComponentEnabled()) {
			
			switch (e.getClickCount()) {
			
			case 1:
				
				listener.activate(true);
	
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
			
			grid.fireOnEmpty();
		}
	}
	
	@Override public void mouseClicked(MouseEvent e) {   /* does nothing */	}
	@Override public void mouseEntered(MouseEvent e) {   /* does nothing */ }
	@Override public void mouseExited(MouseEvent e)  {   /* does nothing */ }
	@Override public void mouseReleased(MouseEvent e) {  /* does nothing */ }
}
