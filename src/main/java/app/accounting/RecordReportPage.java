package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Prints records in turn: the card rows first, then observation lines, then the follow-up tables
 * whose rows carry a non-null TABLA.
 */
class RecordReportPage extends PageSource {

	private DataRow params;
	private SQLQuery query;
	private TableLayout template;
	private LinkedList pendingRows;
	private LinkedList observations;
	private LinkedList tableObservations;

	final RecordReportFactory factory;

	RecordReportPage(RecordReportFactory recordreportfactory, Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		super(rectangle);
		pendingRows = new LinkedList();
		factory = recordreportfactory;
		params = new DataRow(dataRow);
		template = new TableLayout(getSize(), FontStyle.TABLE);
		recordreportfactory.form.defineLayout(template);
		query = new SQLQuery(connection, "CALL " + recordreportfactory.form.reportName + " (?)");
		query.set(1, recordreportfactory.form.buildParams(dataRow));
		query.run();
	}

	private void addTableObservations(TableLayout tablelayout) {
		for (; tablelayout.getAvailableHeight() > 0 && tableObservations != null && !tableObservations.isEmpty(); tablelayout.updateLayout())
			tablelayout.setValue("TABLA_OBSERV", tableObservations.removeFirst());

	}

	private void fillTableRows(TableLayout tablelayout, int startHeight) {
		String lastTable = null;
		// Stops at the first row without TABLA, which belongs to the next record.
		for (; tablelayout.getAvailableHeight() > 0 && query.hasNext(); query.next()) {
			String tableName = query.getString("TABLA");
			if (tableName == null)
				break;
			if (!tableName.equals(lastTable)) {
				// A new table header needs at least five free lines; otherwise it moves to the
				// next page.
				if (tablelayout.getAvailableHeight() < 5)
					break;
				if (tablelayout.getAvailableHeight() < startHeight)
					tablelayout.updateLayout();
				lastTable = tableName;
				factory.form.fillFollowUpHeader(tablelayout, query);
			}
			factory.form.fillFollowUpRows(tablelayout, query);
			tableObservations = factory.form.observationsRow(tablelayout, query);
			addTableObservations(tablelayout);
		}

	}

	@Override
	public InsetBox pageAt(int pageIndex)
	 throws SQLException {
		InsetBox insetbox = newPage();
		TableLayout tablelayout = new TableLayout(template);
		int startHeight = tablelayout.getAvailableHeight();
		insetbox.addChild(tablelayout);
		addTableObservations(tablelayout);
		// A new record is started only when nothing is left over from the previous page.
		if (pendingRows.isEmpty() && (observations == null || observations.isEmpty()))
			if (!query.hasNext())
				return null;
			else if (query.get("TABLA") == null) {
				String s = query.getString("OBSERV");
				factory.form.fillRows(params, query, pendingRows);
				factory.form.fillClassifications(query, pendingRows);
				factory.form.fillObservations(params, s, pendingRows);
				factory.form.fillExtra(params, query, pendingRows);
				query.next();
				tablelayout.addRuleAcross("SECCION", "SECCION");
				tablelayout.updateLayout();
			} else {
				fillTableRows(tablelayout, startHeight);
			}
		// Wrapped observation lines are printed before the next pending row, keeping them in
		// order.
		while (tablelayout.getAvailableHeight() > 0 && (!pendingRows.isEmpty() || observations != null && !observations.isEmpty())) {
			if (observations != null && !observations.isEmpty()) {
				tablelayout.setValue("OBSERV", observations.removeFirst());
				tablelayout.updateLayout();
				continue;
			}
			DataRow datarow = (DataRow) pendingRows.getFirst();
			if (!datarow.isNullByName("SECCION")) {
				// A section heading needs three free lines so it is not orphaned.
				if (tablelayout.getAvailableHeight() < 3)
					break;
				if (tablelayout.getAvailableHeight() < startHeight)
					tablelayout.updateLayout();
				tablelayout.setValue("SECCION", datarow.getValueByName("SECCION"));
				tablelayout.addRuleAcross("SECCION", "SECCION");
			} else
			if (!datarow.isNullByName("OBSERV")) {
				observations = tablelayout.getColumnValues("OBSERV", datarow.getStringByName("OBSERV"));
			} else {
				for (int k = 1; k <= datarow.columnCount(); k++) {
					String column = datarow.getColumnName(k);
					tablelayout.setValue(column, datarow.getValue(k));
					String labelColumn = (String) factory.form.labelMap.get(column);
					if (labelColumn != null && !datarow.isNullByName(labelColumn))
						tablelayout.addUnderline(column, column);
				}

				tablelayout.updateLayout();
			}
			pendingRows.removeFirst();
		}

		if (tablelayout.getAvailableHeight() > 0 && pendingRows.isEmpty() && query.hasNext() && query.get("TABLA") != null)
			fillTableRows(tablelayout, startHeight);
		return insetbox;
	}

	/**
	 * Returns a new document only at the start of a record, named from NOMBREF with only letters,
	 * digits and spaces kept, then " - " and CODIGO.
	 */
	@Override
	public PdfDocument getHeader() {
		if (query.hasNext() && pendingRows.isEmpty() && query.get("TABLA") == null && (observations == null || observations.isEmpty()) && (tableObservations == null || tableObservations.isEmpty())) {
			Integer code = query.getInteger("CODIGO");
			String s = query.getString("NOMBREF");
			StringBuilder stringbuilder = new StringBuilder();
			int length = s.length();
			for (int index = 0; index < length; index++) {
				char c = s.charAt(index);
				if (c == ' ' || Character.isLetterOrDigit(c))
					stringbuilder.append(c);
			}

			stringbuilder.append(" - " + code + ".pdf");
			return factory.createNamedDocument(stringbuilder.toString());
		} else {
			return null;
		}
	}

	@Override
	public PdfDocument withHeader(PdfDocument pdfdocument) {
		// The current document stays open while any part of the record remains to print.
		if (!pendingRows.isEmpty() || observations != null && !observations.isEmpty() || tableObservations != null && !tableObservations.isEmpty() || query.hasNext() && query.get("TABLA") != null)
			return pdfdocument;
		pdfdocument.close();
		return !query.hasNext() ? null : getHeader();
	}
}
