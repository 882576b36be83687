/*
 * Renders the monthly VAT summary as printed pages. The constructor builds a table template,
 * queues the parameter summary lines and runs the owner's query, in that order. Each pageAt call
 * copies the template, prints any queued summary lines and lays out the column headings. It then
 * consumes query rows until the page is full. The summary queue and the query cursor are shared
 * across calls, so pages must be requested in sequence.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

/**
 * Lays out the monthly VAT summary page, including totals per series. Each
 * row reports the series identifier, series name, and monthly amounts across
 * the year, with a final column for the annual total. The parameter summary
 * is printed before the rows.
 */

class MonthlyVatSummaryPage extends PageSource {
  /**
   * Template copied for every page, so column positions stay identical across pages.
   */
  private TableLayout table;
  private ArrayList columns;
  private SummaryBuilder summaryData = new SummaryBuilder();
  /**
   * Cursor kept across pageAt calls; each page resumes where the previous one stopped.
   */
  private SQLQuery queryRows;
  // The owning monthly VAT summary configuration.
  final MonthlyVatSummary owner;

  MonthlyVatSummaryPage(MonthlyVatSummary report, Rectangle pageSize, Connection conn, DataRow record)
      throws SQLException {
    super(pageSize);
    this.owner = report;
    buildTable(record);
    fillSummary(record);
    queryRows = report.buildQuery(conn, record);
  }

  private void buildTable(DataRow record) {
    // Monthly cells use width 10; the annual total gets 11 to fit larger sums.
    DecimalFormatter monthFormat = new DecimalFormatter(10, 2);
    DecimalFormatter totalFormat = new DecimalFormatter(11, 2);
    TableLayout tl = table = new TableLayout(getSize(), FontStyle.varSize9Narrow80);
    tl.addColumn("TEXTO", FontStyle.TEXT);
    tl.fitWidth();
    tl.addColumn("TITULO", FontStyle.TITLE);
    tl.fitWidth();
    tl.addText("SERIE", "", new TextFormatter("WW"));
    tl.addNewColumnBlock();
    tl.addText("NOMBRE", "Serie");
    // Creates twelve month columns M0 to M11, matching the query's column names read in pageAt.
    for (int i = 0; i <= 11; i++) {
      tl.addSpacer(4);
      tl.addText("M" + i, XDate.getMes(i), monthFormat);
    }
    tl.addSpacer(4);
    tl.addText("TOTAL", "Total", totalFormat);
    columns = tl.getColumnNames();
    tl.fitWidth();
    // Label for total rows, right-aligned to the end of the series name column.
    Rectangle rectangle = tl.getBounds("NOMBRE");
    // The TTOTAL column ends where NOMBRE ends, so total-row labels sit right-aligned under the
    // series names.
    tl.addColumn("TTOTAL", 0, rectangle.x + rectangle.width, HAlign.RIGHT);
  }

  private void fillSummary(DataRow record) {
    SummaryBuilder summary = summaryData;
    summary.addEntry("Año", record.getValueByName("ANYO"));
    summary.addEntry("IVA incluido", record.getBooleanByName("IVAINCL") ? "Sí" : "No");
    summary.addInvertedFilter(owner.issuedSeriesList, "series de IVA repercutido");
    summary.addInvertedFilter(owner.receivedSeriesList, "series de IVA soportado");
    summary.addSeparator();
  }

  @Override
  public InsetBox pageAt(int i) {
    InsetBox page = newPage();
    TableLayout layout = new TableLayout(table);
    page.addChild(layout);
    // The queue is emptied here, so the parameter summary appears only on the first page.
    while (!summaryData.isEmpty()) {
      layout.setValue("TEXTO", summaryData.removeFirstLine());
      layout.updateLayout();
    }
    layout.layoutGroupDefault(columns);
    // Baseline used at the end to tell whether any row was printed.
    int startHeight = layout.getAvailableHeight();
    // Print rows until the page is filled
    while (queryRows.hasNext() && layout.getAvailableHeight() > 0) {
      String titulo = queryRows.getString("TITULO");
      String serie = queryRows.getString("SERIE");
      if (titulo != null) {
        // A title needs a blank line, the title itself and one more line. The break moves it to
        // the next page rather than splitting it, and the row is not consumed.
        if (layout.getAvailableHeight() < 4) break;
        // Add an empty line
        layout.updateLayout();
        layout.setValue("TITULO", titulo);
        layout.updateLayout();
        layout.updateLayout();
      }
      // A row with no TIPO gets one blank line before it; it needs two lines of space.
      if (queryRows.getString("TIPO") == null) {
        if (layout.getAvailableHeight() < 2) break;
        layout.updateLayout();
      }
      for (int month = 0; month <= 11; month++) {
        String key = "M" + month;
        layout.setValue(key, queryRows.get(key));
      }
      layout.setValue("TOTAL", queryRows.get("TOTAL"));
      // A row without SERIE is a total row: its NOMBRE goes into TTOTAL and the underline starts
      // at M0.
      if (serie == null) {
        layout.setValue("TTOTAL", queryRows.get("NOMBRE"));
        layout.updateAndUnderline("M0", "TOTAL");
      } else {
        layout.setValue("SERIE", queryRows.get("SERIE"));
        layout.setValue("NOMBRE", queryRows.get("NOMBRE"));
        layout.updateAndUnderline("SERIE", "TOTAL");
      }
      queryRows.next();
    }
    // Returns null when no query row fit, which ends pagination once the query is exhausted.
    return startHeight == layout.getAvailableHeight() ? null : page;
  }
}
