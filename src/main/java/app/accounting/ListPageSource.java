/*
 * Fills printed pages with rows from the report's query. Each page is laid out as columnsPerPage
 * side-by-side copies of one code-and-name table. pageAt keeps consuming the one query cursor, so
 * pages must be asked for in order. It returns null once a page would get no rows.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Generador de la tabla que se va a imprimir en uno o varios rectángulos,
 * a medida que se vaya solicitando la extracción de un nuevo rectángulo.
 * Cada página agrupa varias subcolumnas paralelas con la misma estructura.
 */

class ListPageSource extends PageSource {

	private SQLQuery query;
	private TableLayout pageTable;
	private ArrayList columnKeys;

	final ListReport report;

	ListPageSource( ListReport reporting, Rectangle frame,
			Connection con, DataRow bean) throws SQLException {

		super( frame);
		report = reporting;
		query = report.buildQuery( con, bean);
		}

	private TableLayout buildColumnTable( int nColumn) {

		Dimension size = getSize();
		// Example: width 1000 and 3 columns gives columnWidth 9*1000/30 = 300 and spacing
		// (1000-900)/2 = 50, so the columns start at x 0, 350 and 700. columnsPerPage must be
		// above one, since the spacing divides by columnsPerPage - 1.
		int columnWidth = 9 * size.width / (10 * report.columnsPerPage);
		int spacing = (size.width - columnWidth * report.columnsPerPage) / (report.columnsPerPage - 1);

		// The template table and columnKeys are built once, on first use; each column gets a copy
		// moved to its x offset.
		if (pageTable == null) {
			Dimension bounds = new Dimension( columnWidth, size.height);
			pageTable = new TableLayout( bounds, FontStyle.DEFAULT);
			pageTable.addText( "CODIGO", report.codeAlignment, "Código", report.inputFactory);
			pageTable.addNewColumnBlock();
			pageTable.addText( "NOMBRE", report.nameAlignment, "Nombre", -1);

			columnKeys = pageTable.getColumnNames();
			pageTable.fitWidth();
			pageTable.layoutGroupDefault( columnKeys);
			}

		TableLayout layout = new TableLayout( pageTable);
		layout.getBounds().x = nColumn * (columnWidth + spacing);
		return layout;
		}

	@Override
	public InsetBox pageAt( int nPage) {

		InsetBox box = newPage();
		boolean loaded = false;

		// The column loop stops when the query runs out, so the last page may have fewer columns.
		for (int i = 0; i < report.columnsPerPage && query.hasNext(); i++) {
			TableLayout layout = buildColumnTable( i);
			box.addChild( layout);

			// A column takes rows until its height is used up; each row is filled in before the
			// cursor moves on.
			while (layout.getAvailableHeight() > 0 && query.hasNext()) {
				loaded = true;
				ReportJob.fillFromQuery( query, columnKeys, layout);
				query.next();
				}
			}

		// Null tells the caller that no row went on this page.
		return loaded ? box : null;
		}

	} // ListPageSource
