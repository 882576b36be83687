/*
 * Prints card-style reports, one PDF document per record, from a stored procedure named by the
 * CardForm. A row whose TABLA column is null starts a new record, and the form's fill methods turn
 * it into pendingRows; the rows with TABLA set that follow are follow-up tables printed under it.
 * pageAt drains, in order, leftover table observations, wrapped observation lines, pending rows
 * and then table rows, and carries whatever does not fit to the next page. getHeader and
 * withHeader use the same pending state to decide when a record is finished, close its document
 * and open the next one.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

class RecordReportPage extends PageSource {

	private DataRow params;
	private SQLQuery query;
	private TableLayout template;
	/**
	 * Rows the form built for the current record that are not yet printed; kept across pages.
	 */
	private LinkedList pendingRows;
	/**
	 * Wrapped lines of an OBSERV row still to print.
	 */
	private LinkedList observations;
	/**
	 * Wrapped table observation lines still to print, replaced for each table row.
	 */
	private LinkedList tableObservations;

	final RecordReportFactory factory;

	RecordReportPage(RecordReportFactory task, Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		super(rectangle);
		pendingRows = new LinkedList();
		factory = task;
		// A copy of the run parameters is kept and handed to the form's fill methods.
		params = new DataRow(dataRow);
		template = new TableLayout(getSize(), FontStyle.TABLE);
		task.form.defineLayout(template);
		// The procedure name comes from the form, and its single argument is built by buildParams.
		query = new SQLQuery(connection, "CALL " + task.form.reportName + " (?)");
		query.set(1, task.form.buildParams(dataRow));
		query.run();
	}

	private void addTableObservations(TableLayout table) {
		for (; table.getAvailableHeight() > 0 && tableObservations != null && !tableObservations.isEmpty(); table.updateLayout())
			table.setValue("TABLA_OBSERV", tableObservations.removeFirst());

	}

	/**
	 * Prints consecutive table rows and stops at the first row without a TABLA value, which begins
	 * the next record.
	 */
	private void fillTableRows(TableLayout table, int startHeight) {
		String lastTable = null;
		for (; table.getAvailableHeight() > 0 && query.hasNext(); query.next()) {
			String tableName = query.getString("TABLA");
			if (tableName == null)
				break;
			if (!tableName.equals(lastTable)) {
				// A new table heading needs at least five free lines, so it is not left alone at
				// the foot of a page.
				if (table.getAvailableHeight() < 5)
					break;
				// When something is already printed on this page, the layout advances once before
				// the heading.
				if (table.getAvailableHeight() < startHeight)
					table.updateLayout();
				lastTable = tableName;
				factory.form.fillFollowUpHeader(table, query);
			}
			factory.form.fillFollowUpRows(table, query);
			// Observation lines for the row are printed at once; what does not fit waits for the
			// next page.
			tableObservations = factory.form.observationsRow(table, query);
			addTableObservations(table);
		}

	}

	@Override
	public InsetBox pageAt(int pageIndex)
	 throws SQLException {
		InsetBox page = newPage();
		TableLayout table = new TableLayout(template);
		int startHeight = table.getAvailableHeight();
		page.addChild(table);
		// Leftover table observations from the previous page go first.
		addTableObservations(table);
		// With nothing pending, the current query row decides: no rows means no more pages, a row
		// without TABLA starts a record, and a TABLA row continues the tables.
		if (pendingRows.isEmpty() && (observations == null || observations.isEmpty()))
			if (!query.hasNext())
				return null;
			else if (query.get("TABLA") == null) {
				// OBSERV is read before the fill methods run and before next moves the query on.
				String s = query.getString("OBSERV");
				factory.form.fillRows(params, query, pendingRows);
				factory.form.fillClassifications(query, pendingRows);
				factory.form.fillObservations(params, s, pendingRows);
				factory.form.fillExtra(params, query, pendingRows);
				query.next();
				table.addRuleAcross("SECCION", "SECCION");
				table.updateLayout();
			} else {
				fillTableRows(table, startHeight);
			}
		// Wrapped observation lines are printed one per pass before the next pending row is taken.
		while (table.getAvailableHeight() > 0 && (!pendingRows.isEmpty() || observations != null && !observations.isEmpty())) {
			if (observations != null && !observations.isEmpty()) {
				table.setValue("OBSERV", observations.removeFirst());
				table.updateLayout();
				continue;
			}
			DataRow row = (DataRow) pendingRows.getFirst();
			if (!row.isNullByName("SECCION")) {
				// A section heading needs three free lines; otherwise the row stays pending for
				// the next page.
				if (table.getAvailableHeight() < 3)
					break;
				if (table.getAvailableHeight() < startHeight)
					table.updateLayout();
				table.setValue("SECCION", row.getValueByName("SECCION"));
				table.addRuleAcross("SECCION", "SECCION");
			} else
			if (!row.isNullByName("OBSERV")) {
				// An OBSERV row is split into lines by the layout and then removed; those lines
				// print on the following passes.
				observations = table.getColumnValues("OBSERV", row.getStringByName("OBSERV"));
			} else {
				for (int k = 1; k <= row.columnCount(); k++) {
					String column = row.getColumnName(k);
					table.setValue(column, row.getValue(k));
					// labelMap pairs a column with another; the column is underlined when that
					// other column has a value in this row.
					String labelColumn = (String) factory.form.labelMap.get(column);
					if (labelColumn != null && !row.isNullByName(labelColumn))
						table.addUnderline(column, column);
				}

				table.updateLayout();
			}
			pendingRows.removeFirst();
		}

		// Once the record's own rows are done, its follow-up tables use the remaining space.
		if (table.getAvailableHeight() > 0 && pendingRows.isEmpty() && query.hasNext() && query.get("TABLA") != null)
			fillTableRows(table, startHeight);
		return page;
	}

	@Override
	public PdfDocument getHeader() {
		// A new document is opened only when the query sits on a record row and nothing of the
		// previous record is pending; otherwise null is returned.
		if (query.hasNext() && pendingRows.isEmpty() && query.get("TABLA") == null && (observations == null || observations.isEmpty()) && (tableObservations == null || tableObservations.isEmpty())) {
			Integer code = query.getInteger("CODIGO");
			String s = query.getString("NOMBREF");
			StringBuilder fileName = new StringBuilder();
			int length = s.length();
			// The file name keeps only the letters, digits and spaces of NOMBREF; NOMBREF "A&B,
			// S.L." with CODIGO 12 becomes "AB SL - 12.pdf".
			for (int index = 0; index < length; index++) {
				char c = s.charAt(index);
				if (c == ' ' || Character.isLetterOrDigit(c))
					fileName.append(c);
			}

			fileName.append(" - " + code + ".pdf");
			return factory.createNamedDocument(fileName.toString());
		} else {
			return null;
		}
	}

	@Override
	public PdfDocument withHeader(PdfDocument document) {
		// The current document stays open while any part of the record, including its table rows,
		// remains; otherwise it is closed and the next record's document is opened, or null is
		// returned when rows are exhausted.
		if (!pendingRows.isEmpty() || observations != null && !observations.isEmpty() || tableObservations != null && !tableObservations.isEmpty() || query.hasNext() && query.get("TABLA") != null)
			return document;
		document.close();
		return !query.hasNext() ? null : getHeader();
	}
}
