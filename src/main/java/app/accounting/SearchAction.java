/*
 * Opens a linked QueryDialog seeded with the owner's current row. When the user accepts there, it
 * writes the chosen values into the owner's lastValues and marks a reload pending. The source and
 * target column arrays pair up by index.
 */
package app.accounting;

/**
 * Busqueda automatica para campos relacionados con busquedas.
 */
class SearchAction
{
	private String[] sourceColumns;
	private String[] targetColumns;
	private Object[] defaults;
	private QueryDialog target;

	final QueryDialog owner;

	SearchAction(QueryDialog dialog, String[] sources, String[] targets, QueryDialog targetDialog, Object[] defaultValues)
	{
		super();
		owner = dialog;
		
		assert sources.length == targets.length;
		sourceColumns = sources;
		targetColumns = targets;
		target = targetDialog;
		
		if (defaultValues != null && defaultValues.length > 0) {
			defaults = defaultValues;
		}
	}
	
	final void execute()
	{
		
		DataRow searchValues = owner.grid.getEditableRow();
		if (searchValues == null) return;
		
		DataRow dataRow = new DataRow(targetColumns);
		for (int i = 0; i < sourceColumns.length; i++) {
			Object value = searchValues.getValueByName(sourceColumns[i]);
			// A null source cell takes the default at the same index, when one was given.
			if (value == null && defaults != null && i < defaults.length) {
				value = defaults[i];
			}
			dataRow.setValue(i + 1, value);
		}
		// The target starts on its last target column, with select off.
		target.show(targetColumns[targetColumns.length - 1], dataRow, false);
		if (!target.accepted) return;
		
		owner.lastValues = new DataRow(owner.getColumnValues(owner.grid.getCurrentFieldName()));
		dataRow.copyFrom(target.grid.getEditableRow());
		
		// limit is the highest 1-based index of any source column in lastValues; for example,
		// sources at indexes 2 and 3 copy index 1 from the current row, then the chosen values
		// overwrite indexes 2 and 3.
		int limit = 0;
		for (String column : sourceColumns) {
			int idx = owner.lastValues.columnIndex(column);
			if (limit < idx) limit = idx;
		}
		
		for (int i = limit - 1; i > 0; i--) {
			Object value = searchValues.getValueByName(owner.lastValues.getColumnName(i));
			owner.lastValues.setValue(i, value);
		}
		for (int i = 0; i < sourceColumns.length; i++) {
			int idx = owner.lastValues.columnIndex(sourceColumns[i]);
			if (idx != 0) {
				owner.lastValues.setValue(idx, dataRow.getValue(i + 1));
			}
		}
		owner.currentColumn = owner.grid.getCurrentFieldName();
		
		// QueryWindowAdapter performs the reload the next time the owner's window is activated.
		owner.refreshPending = true;
	}
}
