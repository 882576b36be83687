/*
 * Lays out and paginates the printed offset-collections report. The constructor builds an optional
 * selection summary from the options row and then a TableLayout template. The template has group
 * columns for client, name and two blocks of count, percent and day statistics, for due-date
 * offset and payment offset, plus a detail row when DETALLAR is set. The constructor then runs the
 * shared query. pageAt copies the template for each page and consumes query rows until the page is
 * full. The summary lines follow the last row on the first page that has room for all of them.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class OffsetCollectionsPrinter extends PageSource {

  private SQLQuery      query;
  private TableLayout   table;
  /**
   * Column names of the group row, captured before any detail columns are added.
   */
  private ArrayList     groupRows;
  /**
   * Stays null when no detail was requested, and pageAt tests it to decide whether extra layout
   * steps are needed around group rows.
   */
  private ArrayList     detailRows;
  /**
   * Summary lines for the footer. It is null when SELECCION is off and is set back to null once
   * printed.
   */
  private SummaryBuilder footerLines;
  final OffsetCollectionsReport report;

  OffsetCollectionsPrinter(OffsetCollectionsReport report,
                           Rectangle pageSize, Connection conn, DataRow data)
    throws SQLException {
    super(pageSize);
    this.report = report;
    if (data.getBooleanByName("SELECCION")) addFilterSummary(data);
    buildTable(data);
    // The query runs last, after the table is built, so a layout failure never leaves a query
    // open.
    query = report.runOffsetQuery(conn, data);
  }

  private void addFilterSummary(DataRow data) {
    footerLines = new SummaryBuilder();
    footerLines.addRangeEntry("Cliente",
      data.getValueByName("CLIENTE"),
      data.getValueByName("CLIENTE_NOM"));
    footerLines.addFromToEntry("Vencimiento",
      data.getValueByName("FECHAINI"), data.getValueByName("FECHAFIN"));
    // A specific payment method is shown with its name. Otherwise the checked payment types are
    // listed.
    Object fpayment = data.getValueByName("FORMAPAGO");
    if (fpayment != null) {
      footerLines.addRangeEntry("Forma de pago",
        fpayment, data.getValueByName("FORMAPAGO_NOM"));
    }
    else {
      // With giro and pagaré checked the text builds as ", giro, pagaré", and substring(2) strips
      // the leading ", ". With none checked all five names are printed.
      String fpt = "";
      if (data.getBooleanByName("FPAGT1"))
        fpt += ", giro";
      if (data.getBooleanByName("FPAGT2"))
        fpt += ", recibo";
      if (data.getBooleanByName("FPAGT3"))
        fpt += ", reposición";
      if (data.getBooleanByName("FPAGT4"))
        fpt += ", pagaré";
      if (data.getBooleanByName("FPAGT5"))
        fpt += ", contado";
      if (fpt.length() == 0) fpt = "giro, recibo, reposición, pagaré, contado";
      else fpt = fpt.substring(2);
      footerLines.addEntry("Tipos de formas de pago", fpt);
    }
    // The variable is reused for the management type. Each code from the dialog maps to its label,
    // and any other value throws AssertionError.
    fpayment = data.getValueByName("GESTIPO");
    if (fpayment != null) {
      String mtype;
      if (fpayment.equals("#")) mtype = "caja";
      else if (fpayment.equals("B")) mtype = "banco";
      else if (fpayment.equals("R")) mtype = "cobrador";
      else if (fpayment.equals("A")) mtype = "reembolso";
      else throw new AssertionError();
      footerLines.addEntry("Tipo de gestión", mtype);
    }
    footerLines.addRangeEntry("Gestión",
      data.getValueByName("GESCODIGO"), data.getValueByName("GESNOMBRE"));
    footerLines.addFromToEntry("Importe",
      data.getValueByName("IMPORTEINI"), data.getValueByName("IMPORTEFIN"));
    footerLines.addFilterOf(report.clientTypeFilter, "cliente");
    footerLines.addSelectionHeader();
  }

  private void buildTable(DataRow data) {
    // Count columns use five digits, day columns four, and percentages five digits with two
    // decimals.
    IntegerFormatter clFmt = new IntegerFormatter(report.settings.getYearStartLevel());
    IntegerFormatter importFmt = new IntegerFormatter(5);
    IntegerFormatter dFmt = new IntegerFormatter(4);
    DecimalFormatter pFmt = new DecimalFormatter(5, 2);
    DateFormatter dateFmt = new DateFormatter();
    table = new TableLayout(getSize(), FontStyle.TABLE_ROWS);
    table.addText("CLIENTE", "Cliente", clFmt);
    table.addNewColumnBlock();
    table.addText("NOMBRE", "Nombre");
    table.addNewColumnBlock();
    table.addText("V.TOTAL", "Cobros", importFmt);
    table.addSpacer(4);
    table.addText("V.DESFASADOS", "Desf.", importFmt);
    table.addSpacer(4);
    table.addText("V.PORCENTAJE", "%", pFmt);
    table.addNewColumnBlock();
    table.addText("V.MEDIO", "Media", dFmt);
    table.addSpacer(4);
    table.addText("V.MINIMO", "Mín.", dFmt);
    table.addSpacer(4);
    table.addText("V.MAXIMO", "Máx.", dFmt);
    table.addNewColumnBlock();
    table.addText("C.TOTAL", "Cobros", importFmt);
    table.addSpacer(4);
    table.addText("C.DESFASADOS", "Desf.", importFmt);
    table.addSpacer(4);
    table.addText("C.PORCENTAJE", "%", pFmt);
    table.addNewColumnBlock();
    table.addText("C.MEDIO", "Media", dFmt);
    table.addSpacer(4);
    table.addText("C.MINIMO", "Mín.", dFmt);
    table.addSpacer(4);
    table.addText("C.MAXIMO", "Máx.", dFmt);
    groupRows = table.getColumnNames();
    table.fitWidth();
    if (data.getBooleanByName("DETALLAR")) {
      // Indents the detail row so it starts under the Name column of the group row above.
      table.addSpacer(table.getBounds("NOMBRE").x);
      table.addTextOfWidth("DOCUMENTO", "Documento", -2);
      table.addNewColumnBlock();
      table.addText("FORMAPAGO", "", new IntegerFormatter(2));
      table.addNewColumnBlock();
      table.addTextOfWidth("F.NOMBRE", "Forma pago", -3);
      table.addNewColumnBlock();
      table.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));
      table.addNewColumnBlock();
      table.addText("FECHAVEN", "Vencimiento", dateFmt);
      table.addNewColumnBlock();
      table.addText("FECHAINI", "Vto. inicial", dateFmt);
      table.addNewColumnBlock();
      table.addText("V.DIAS", "Días", dFmt);
      table.addNewColumnBlock();
      table.addText("FECHAPAG", "Fecha pago", dateFmt);
      table.addNewColumnBlock();
      table.addText("C.DIAS", "Días", dFmt);
      // These names are what pageAt fills when a query row has no client.
      detailRows = table.getColumnNames();
      table.fitWidth();
    }
    // Single column that receives one summary line per row at the end of the report.
    table.addColumn("TEXTO", FontStyle.FOOTER_TEXT);
    table.fitWidth();
    // Spanning heading columns are computed from the fitted bounds. If V.TOTAL is at x=100 and
    // V.MAXIMO is at x=300 with width 40, V.TITULO starts at 100 with width 300+40-100=240.
    Rectangle vt = table.getBounds("V.TOTAL");
    Rectangle vd = table.getBounds("V.MEDIO");
    Rectangle vm = table.getBounds("V.MAXIMO");
    table.addColumn("V.TITULO",
      vt.x, vm.x + vm.width - vt.x, HAlign.CENTER);
    table.addColumn("V.TDIAS",
      vd.x, vm.x + vm.width - vd.x, HAlign.CENTER);
    Rectangle ct = table.getBounds("C.TOTAL");
    Rectangle cd = table.getBounds("C.MEDIO");
    Rectangle cm = table.getBounds("C.MAXIMO");
    table.addColumn("C.TITULO",
      ct.x, cm.x + cm.width - ct.x, HAlign.CENTER);
    table.addColumn("C.TDIAS",
      cd.x, cm.x + cm.width - cd.x, HAlign.CENTER);
    // The first heading line holds the two centred, underlined block titles. The updateLayout call
    // then moves on to the line with column titles and "Días" over each day block.
    table.setValue("V.TITULO", (Object) "Desfase vencimientos");
    table.addUnderline("V.TITULO", "V.TITULO");
    table.setValue("C.TITULO", (Object) "Desfase cobros");
    table.addUnderline("C.TITULO", "C.TITULO");
    table.updateLayout();
    table.setTitle("V.TOTAL", "Total");
    table.setTitle("V.DESFASADOS", "Total");
    table.setTitle("C.TOTAL", "Total");
    table.setTitle("C.DESFASADOS", "Total");
    table.setValue("V.TDIAS", (Object) "Días");
    table.addUnderline("V.TDIAS", "V.TDIAS");
    table.setValue("C.TDIAS", (Object) "Días");
    table.addUnderline("C.TDIAS", "C.TDIAS");
    table.updateLayout();
    table.layoutGroupDefault(groupRows);
    if (detailRows != null) {
      table.layoutGroupDefault(detailRows);
      table.updateLayout();
    }
  }

  @Override
  public InsetBox pageAt(int i) {
    // pageHeight is the empty capacity of a fresh copy. A page that still has exactly that much
    // left got no content and yields null.
    InsetBox insets = newPage();
    TableLayout current = new TableLayout(table);
    int pageHeight = current.getAvailableHeight();
    insets.addChild(current);
    while (current.getAvailableHeight() > 0 && query.hasNext()) {
      // Rows without a client are detail lines of the preceding client.
      if (query.get("CLIENTE") == null) {
        ReportJob.fillFromQuery(query, detailRows, current);
      }
      else {
        // Only with details does a group row get extra layout steps: one before it when the page
        // already has content, and one after it if room remains.
        if (detailRows != null && current.getAvailableHeight() < pageHeight)
          current.updateLayout();
        // If that step used the last line, the loop stops before next(), so the group row is
        // printed on the following page instead of being lost.
        if (current.getAvailableHeight() < 1) break;
        ReportJob.fillFromQuery(query, groupRows, current);
        if (detailRows != null && current.getAvailableHeight() > 0)
          current.updateLayout();
      }
      query.next();
    }
    // The summary prints only after every row is consumed and only when all its lines fit.
    // Otherwise it waits for a later page.
    if (!query.hasNext() && footerLines != null &&
        current.getAvailableHeight() >= footerLines.size()) {
      while (!footerLines.isEmpty()) {
        current.setValue("TEXTO", (Object) footerLines.removeFirstLine());
        current.updateLayout();
      }
      // Clearing it ensures the summary prints only once.
      footerLines = null;
    }
    return (current.getAvailableHeight() == pageHeight)? null : insets;
  }

}
