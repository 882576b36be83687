package app.accounting;

import java.util.function.Function;

/**
 * The <code>ColumnSpec</code> for cells whose value is computed by a function.
 */
class FunctionSpec extends ColumnSpec {
	/**
	 * Applied to a DataRow to compute the displayed value.
	 */
	final Function function;
	FunctionSpec(String name, int row, int column, int span, Function function) { 
		super(name, row, column, span); 
		this.function = function;
	}
}
