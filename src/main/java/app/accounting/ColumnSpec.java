package app.accounting;

import java.util.function.Function;

/**
 * A record defining the data element at position <code>rowIndex</code> and 
 * <code> columnIndex</code> in a data grid, with its key and span.
 */

class ColumnSpec {
	
	final String   key;
	protected final int rowIndex, columnIndex, span;
	/**
	 * Not set by the constructor; it stays null unless assigned later.
	 */
	Function 	   converter;
		
	ColumnSpec(String key, int row, int column, int span) {
				
		this.key	 	 = key;
		this.columnIndex = column;
		this.rowIndex	 = row;
		this.span  		 = span;
	}
}
