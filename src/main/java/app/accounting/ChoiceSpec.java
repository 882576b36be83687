package app.accounting;

/**
 * The <code>ColumnSpec</code> for a cell choosing among columns whose names
 * are parsed from an expression.
 */
class ChoiceSpec extends ColumnSpec {

		final String selected, text;	
		final String[] options;		
		final boolean wrapping;
		
		public ChoiceSpec(String selected, String accessor, int row, int column, int span, String expr) {
			
			super(accessor, row, column, span);
			
			this.selected 	= selected; 
			this.text	  	= expr;
			
			// A null expression leaves options null and wrapping false.
			if (expr == null) {
			
				options	 = null;
				wrapping = false;
			}
			else {				
				// Options are the column names parsed from the expression without their ordering
				// marks.
				options	 = DataGrid.stripOrder(expr);
				wrapping = DataGrid.hasDescOrder(expr);
			}
		}
	}
