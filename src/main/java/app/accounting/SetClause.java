/*
 * Holds one SET assignment, a column position plus an expression that apply evaluates on the old
 * row and stores into the new one.
 */
package app.accounting;

import lib.util.XArray;

class SetClause
{
	private final int columnIndex;
	private final Options valueExpr;
	
	SetClause(TableDefinition def, String column, XArray list)
	{
		columnIndex = def.getColumnPosition(column);
		valueExpr = new Options(def, list);
	}
	
	final void
	apply(Row oldRow, Row newRow)
	{
		Object value = valueExpr.evaluate(oldRow);
		newRow.setConvertedValue(columnIndex,value);
	}
}
