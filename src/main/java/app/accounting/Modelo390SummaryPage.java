/*
 * Paginates the Model 390 summary query into a table. The constructor builds a column template
 * once and opens the query. Each pageAt call copies the template and consumes rows from that
 * single query until the page is full or the rows run out. Because the query only moves forward,
 * pages must be requested in order and every row appears on one page only. A row is a title, a
 * group, a total or a detail line, depending on which of its columns is non-null.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class Modelo390SummaryPage extends PageSource {

  private SQLQuery query;
  private TableLayout layout;

  Modelo390SummaryPage(Modelo390Report job, Rectangle size, Connection con, DataRow params) throws SQLException {
    super(size);
    defineColumns(params);
    // The columns are defined first and the query is opened afterwards. pageAt shares the query
    // across all pages.
    query = job.createQuery(con, params, true);
  }

  private void defineColumns(DataRow params) {
    layout = new TableLayout(getSize(), FontStyle.regular);
    layout.addText("TITULO", FontStyle.title, "Concepto");
    layout.addNewColumnBlock();
    layout.addNewColumnBlock();
    layout.addText("BASE", "Base imponible", new DecimalFormatter(12, 2));
    layout.addNewColumnBlock();
    layout.addNewColumnBlock();
    layout.addText("PORCENT", "Tipo %", new DecimalFormatter(4, 2));
    layout.addNewColumnBlock();
    layout.addNewColumnBlock();
    layout.addText("IMPORTE", "Cuota", new DecimalFormatter(12, 2));
    // The names are captured before TEXTO, GRUPO, TIPO and TOTAL are added, so layoutGroupDefault
    // below applies only to the concept and amount columns.
    ArrayList colNames = layout.getColumnNames();

    layout.fitWidth();
    layout.addColumn("TEXTO", FontStyle.text);
    layout.fitWidth();

    for (int n = 0; n < 4; n++) {
      layout.addNewColumnBlock();
    }

    // Los grupos ocupan el espacio del concepto:
    Rectangle conceptoBounds = layout.getBounds("TITULO");
    // GRUPO and then TIPO are each added after extra column blocks and placed over the TITULO
    // rectangle, so all three texts share the concept area.
    layout.addColumn("GRUPO", FontStyle.regular);
    layout.fitToBounds(conceptoBounds);

    for (int n = 0; n < 8; n++) {
      layout.addNewColumnBlock();
    }
    layout.addColumn("TIPO", FontStyle.regular);
    layout.fitToBounds(conceptoBounds);

    // El total se alinea a la derecha en el espacio del concepto:
    layout.addColumn("TOTAL", conceptoBounds.x, conceptoBounds.width, HAlign.RIGHT);

    // Cabecera con el periodo:
    layout.setText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
    layout.setText("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());
    layout.updateLayout();

    layout.updateLayout();

    // The default group layout applies to the columns captured earlier, and then the template is
    // laid out again.
    layout.layoutGroupDefault(colNames);
    layout.updateLayout();
  }

  @Override
  public InsetBox pageAt(int pageIndex) {

    InsetBox border = newPage();

    // Copia de la plantilla de tabla para esta página:
    TableLayout mylayout = new TableLayout(layout);
    // This is the height free on an empty page, compared at the end to tell whether anything was
    // added.
    int top = mylayout.getAvailableHeight();
    border.addChild(mylayout);

    while (query.hasNext() && mylayout.getAvailableHeight() > 0) {
      String titulo = query.getString("TITULO");
      String grupo = query.getString("GRUPO");
      String tipo = query.getString("TIPO");
      String total = query.getString("TOTAL");
      BigDecimal base = query.getBigDecimal("BASE");
      BigDecimal porcent = query.getBigDecimal("PORCENT");
      BigDecimal importe = query.getBigDecimal("IMPORTE");
      // The cursor advances after all columns are read, so the look-ahead in the total branch sees
      // the following row.
      query.next();

      if (titulo != null) {
        mylayout.setValue("TITULO", titulo);
        mylayout.updateLayout();
      }
      else if (grupo != null) {
        mylayout.setValue("GRUPO", grupo);
        mylayout.updateLayout();
      }
      else if (total != null) {
        // A row labelled "Total:" is printed only if its base or amount is non-zero. Any other
        // total label is always printed. For example, "Total:" with a zero base and a null amount
        // is skipped.
        if (!total.equals("Total:") || (base != null && base.signum() != 0) || (importe != null && importe.signum() != 0)) {
          mylayout.setValue("TOTAL", total);
          mylayout.setValue("BASE", base);
          mylayout.setValue("IMPORTE", importe);
          mylayout.updateAndUnderline("BASE", "IMPORTE");
        }
        // This peeks at the row that is now current. The extra updateLayout after the total
        // happens only when space remains and that row has a title or a non-zero base or amount.
        if (mylayout.getAvailableHeight() > 0 && query.hasNext()) {
          base = query.getBigDecimal("BASE");
          importe = query.getBigDecimal("IMPORTE");
          if (query.get("TITULO") != null || (base != null && base.signum() != 0) || (importe != null && importe.signum() != 0)) {
            mylayout.updateLayout();
          }
        }
      }
      else {
        // A detail row always shows its type. Its base, rate and amount are shown only if the base
        // or the amount is non-zero. The underline spans from BASE when the type is null and from
        // TIPO otherwise.
        mylayout.setValue("TIPO", tipo);
        if ((base != null && base.signum() != 0) || (importe != null && importe.signum() != 0)) {
          mylayout.setValue("BASE", base);
          mylayout.setValue("PORCENT", porcent);
          mylayout.setValue("IMPORTE", importe);
        }
        if (tipo == null) {
          mylayout.updateAndUnderline("BASE", "IMPORTE");
        }
        else {
          mylayout.updateAndUnderline("TIPO", "IMPORTE");
        }
      }
    }
    // Returning null means the page received no rows, which happens when the query was already
    // exhausted.
    return (mylayout.getAvailableHeight() < top ? border : null);
  }

}
