/*
 * Lays out the printed VAT withholding listing page by page from one query stream that mixes
 * retention rows, contact rows and optional invoice detail rows. buildTable builds a column
 * template from the parameters. pageAt copies the template for each page, writes the selection
 * summary and retention title through writeHeaderRows, then writes contact and invoice rows until
 * space runs out or a new retention row appears. writeRow adds each contact's amounts to
 * totalsByRate. writeTotals prints and removes those per-rate totals at the end of a retention
 * block or of the data. The query cursor, the pending totals and the selection summary all persist
 * across pageAt calls.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.TreeMap;

public class IvaReportTable extends PageSource {

  IvaReportTable(WithholdingListing rep, Rectangle box,
    Connection cnx, DataRow r) throws SQLException {
    super(box);
    owner = rep;
    // The two columns must exist before writeRow creates any SQLRow from this type.
    totalsRowType.add("BASE");
    totalsRowType.add("IMPORTE");
    buildTable(r);
    rows = rep.runQuery(cnx, r);
  }

  private void buildTable(DataRow r) {
    withInvoices = r.getBooleanByName("FACTURAS");
    // Any value other than IVASOP is treated as sales VAT. Only purchase adds the retention title
    // column and the contact-type column.
    purchase = "IVASOP".equals(r.getStringByName("TIPOIVA")); // else sales
    withSelection = r.getBooleanByName("SELECCION");
    DecimalFormatter baseFormat = new DecimalFormatter(10, 2);
    DecimalFormatter rateFormat = new DecimalFormatter(4, 2);
    DecimalFormatter amountFormat = new DecimalFormatter(9, 2);
    table = new TableLayout(getSize(), FontStyle.VAT_TABLE);
    TableLayout t = table;
    if (purchase) {
      t.addColumn("TIPORET", FontStyle.GROUP_TITLE);
      t.fitWidth();
      t.addPair("CONTIP", "T", "M");
      t.addNewColumnBlock();
    }
    t.addText("CONCOD", "Cód.", new IntegerFormatter(owner.parentForm.getYearStartLevel()));
      t.addNewColumnBlock();
    t.addTextOfWidth("NOMBRE", "Sujeto pasivo", -4);
      t.addNewColumnBlock();
    t.addTextOfWidth("DOMICILIO", "Domicilio", -7);
      t.addNewColumnBlock();
    t.addText("BASE", "Base", baseFormat);
      t.addNewColumnBlock();
    t.addText("PORCENT", "%", rateFormat);
      t.addNewColumnBlock();
    t.addText("IMPORTE", "Importe", amountFormat);
    // Taken before TOTAL and the invoice columns are added, and used by writeHeaderRows to lay out
    // the contact-row group.
    mainColumns = t.getColumnNames();
    t.fitWidth();

    // The Total: label column spans up to the right edge of DOMICILIO and is right-aligned, so it
    // ends where the BASE column begins.
    Rectangle formatLimits = t.getBounds("DOMICILIO");
    int c = formatLimits.x + formatLimits.width;
    t.addColumn("TOTAL", 0, c, HAlign.RIGHT);

    if (withInvoices) {
      DateFormatter dateFormat = new DateFormatter();
      // The invoice line starts at the x position of NOMBRE, so invoice details sit under the
      // contact name.
      t.addSpacer(t.getBounds("NOMBRE").x); // for alignment
        t.addText("ANYO", "Año", new IntegerFormatter(4));
        t.addNewColumnBlock();
      t.addPair("SERIE", "S", "WW");
        t.addNewColumnBlock();
      t.addText("NUMERO", "Nº", new IntegerFormatter(6));
        t.addNewColumnBlock();
      t.addText("FECHAREG", "Fecha reg.", dateFormat);
        t.addNewColumnBlock();
      t.addText("DOCUMENTO", "Documento");
        t.addNewColumnBlock();
      t.addText("FECHADOC", "Fecha doc.", dateFormat);
      // Taken before the F. columns are added. writeInvoiceRow fills these columns from query
      // columns with the same names.
      invoiceColumns = t.getColumnNames();
      // The prefix keeps the invoice amounts apart from the BASE, PORCENT and IMPORTE columns of
      // the contact row, although both read the same query columns.
      String s = "F.";
      t.addNewColumnBlock();
      t.addText(s + "BASE", "Base", baseFormat);
        t.addNewColumnBlock();
      t.addText(s + "PORCENT", "%", rateFormat);
        t.addNewColumnBlock();
      t.addText(s + "IMPORTE", "Importe", amountFormat);
      t.fitWidth();
    }
    if (withSelection) {
        t.addColumn("SELECCION", FontStyle.SELECTION);
        t.fitWidth();
      selectionFilters = new SummaryBuilder();
      SummaryBuilder b = selectionFilters;
      b.addFromToEntry("Fecha",
        r.getValueByName("FECHAINI"), r.getValueByName("FECHAFIN"));
      // The panel's listeners keep a client type from pairing with IVASOP, so only P or A are
      // expected here, and any other value fails.
      if (r.getValueByName("CONTIP") != null &&
        "IVASOP".equals(r.getValueByName("TIPOIVA"))) {
        if ("P".equals(r.getStringByName("CONTIP"))) {
          b.addEntry("Tipo de sujeto", "proveedor");
        } else if ("A".equals(r.getStringByName("CONTIP"))) {
          b.addEntry("Tipo de sujeto", "acreedor");
        } else {
          throw new AssertionError();
        }
      }
      b.addRangeEntry("Sujeto pasivo",
        r.getValueByName("CONCOD"), r.getValueByName("S.NOMBRE"));
      b.addRangeEntry("Tipo de retención",
        r.getValueByName("TIPORET"), r.getValueByName("T.NOMBRE"));
      b.addSeparator();
    }
  }

  private void writeHeaderRows(TableLayout t) {
    // Each summary line is removed as it is printed, so the summary appears only on the first
    // page.
    while (selectionFilters != null && !selectionFilters.isEmpty()) {
        t.setValue("SELECCION", selectionFilters.removeFirstLine());
        t.updateLayout();
    }
    if (purchase) {
      // While totals are pending, the previous retention block is unfinished, so the old label is
      // repeated on the continuation page.
      if (totalsByRate.isEmpty()) {
        // No totals pending: a new retention block may start here.
        if (rows.hasNext() && rows.get("TIPORET") != null) {
          String retentionName = rows.getString("NOMBRE");
          if (retentionName == null) {
            // No name found for this retention type.
            this.retentionLabel = "TIPO DE RETENCIÓN NO ASIGNADO";
          } else {
            // Example: code 3 with name Profesionales gives "3  :  Profesionales".
            this.retentionLabel = rows.get("TIPORET") + "  :  " + retentionName;
          }
          rows.next();
        }
      }
      t.setValue("TIPORET", retentionLabel);
      t.updateLayout();
      t.updateLayout();
    }
    t.layoutGroupDefault(mainColumns);
    if (withInvoices) {
      t.layoutGroupDefault(invoiceColumns);
    }
  }

  private void writeTotals(TableLayout t) {
    // When there is nothing pending or no room on the page, the totals stay in the map for the
    // next page.
    if (totalsByRate.isEmpty() || t.getAvailableHeight() == 0) {
      return;
    }
    t.underlineKeys();
    if (t.getAvailableHeight() == 0) {
      return;
    }
    t.setValue("TOTAL", "Total:");
    // firstKey gives the smallest rate, so rates print in ascending order. Each printed rate is
    // removed, and rates left over when the page fills print on the next page.
    while (t.getAvailableHeight() > 0 && !totalsByRate.isEmpty()) {
      BigDecimal rate = (BigDecimal) totalsByRate.firstKey();
      SQLRow row = (SQLRow) totalsByRate.remove(rate);
      t.setValue("BASE", row.get("BASE"));
      t.setValue("PORCENT", rate);
      t.setValue("IMPORTE", row.get("IMPORTE"));
      t.updateAndUnderline("BASE", "IMPORTE");
    }
  }

  /**
   * Example: a contact with a trade name and a tax ID but only a country gives leftSide 3 and
   * rightSide 1, so n = 1 + 3 = 4, or 5 with invoices.
   */
  private int countRowLines() {
    int leftSide = 1; // name plus optional trade name and tax ID
    int rightSide = 0; // from domicilio to pais
    if (rows.get("NOMBREC") != null) {
      ++leftSide;
    }
    if (rows.get("DNICIF") != null) {
      ++leftSide;
    }
    if (rows.get("DOMICILIO") != null || rows.get("DOMICILIO2") != null) {
      ++rightSide;
    }
    if (rows.get("CPOSTAL") != null || rows.get("POBLACION") != null
      || rows.get("PROVINCIA") != null) {
      ++rightSide;
    }
    if (rows.get("PAIS") != null) {
      ++rightSide;
    }
    int n = 1 + Math.max(leftSide, rightSide); // main row plus additional rows
    if (withInvoices) {
      ++n;
    }
    return n;
  }

  private boolean writeRow(TableLayout t) {
    // The check comes before the totals are touched, so a contact that does not fit is neither
    // counted nor printed. pageAt then breaks without advancing the cursor, and the next page
    // retries the same row.
    if (t.getAvailableHeight() < countRowLines()) {
      return false;
    }
    BigDecimal base = rows.getBigDecimal("BASE");
    BigDecimal rate = rows.getBigDecimal("PORCENT");
    BigDecimal amount = rows.getBigDecimal("IMPORTE");
    // TreeMap compares keys with compareTo, so rates of 21.0 and 21.00 share one entry.
    SQLRow row = (SQLRow) totalsByRate.get(rate);
    if (row == null) {
      row = new SQLRow(totalsRowType);
      row.set("BASE", base);
      row.set("IMPORTE", amount);
      totalsByRate.put(rate, row);
    } else {
      // Example: two rows at the same rate with bases 100 and 50 leave BASE 150.
      row.set("BASE", row.getBigDecimal("BASE").add(base));
      row.set("IMPORTE", row.getBigDecimal("IMPORTE").add(amount));
    }
    if (purchase) {
      t.setValue("CONTIP", rows.get("CONTIP"));
    }
    t.setValue("CONCOD", rows.get("CONCOD"));
    t.setValue("NOMBRE", rows.get("NOMBREF"));
    t.setValue("BASE", rows.get("BASE"));
    t.setValue("PORCENT", rows.get("PORCENT"));
    t.setValue("IMPORTE", rows.get("IMPORTE"));

    // Wrap-around columns:
    Object o;
    // These further values on NOMBRE and DOMICILIO correspond to the extra lines counted in
    // countRowLines.
    if ((o = rows.get("NOMBREC")) != null) {
      t.setValue("NOMBRE", o);
    }
    if ((o = rows.get("DNICIF")) != null) {
      t.setValue("NOMBRE", o);
    }

    // The buffer is shared and reset before each address line.
    addressBuffer.setLength(0);
    if ((o = rows.get("DOMICILIO")) != null) {
      // Example: "Calle Mayor 1" and "2º B" give "Calle Mayor 1  2º B". Postal code 28001, town
      // Madrid and province Madrid give "28001  Madrid  -  Madrid".
      addressBuffer.append(o + "  ");
    }
    if ((o = rows.get("DOMICILIO2")) != null) {
      addressBuffer.append(o);
    }
    if (addressBuffer.length() > 0) {
      t.setValue("DOMICILIO", addressBuffer.toString());
    }

    addressBuffer.setLength(0);
    if ((o = rows.get("CPOSTAL")) != null) {
      addressBuffer.append(o + "  ");
    }
    if ((o = rows.get("POBLACION")) != null) {
      addressBuffer.append(o + "  ");
    }
    if ((o = rows.get("PROVINCIA")) != null) {
      addressBuffer.append("-  " + o);
    }
    if (addressBuffer.length() > 0) {
      t.setValue("DOMICILIO", addressBuffer.toString());
    }

    if ((o = rows.get("PAIS")) != null) {
      t.setValue("DOMICILIO", o);
    }

    if (withInvoices) {
      t.updateAndUnderline("NOMBRE", "IMPORTE");
    } else {
      t.updateLayout();
    }
    return true;
  }

  private void writeInvoiceRow(TableLayout t) {
    // The names in invoiceColumns double as query column names, from ANYO to FECHADOC.
    for (String s : (ArrayList<String>) invoiceColumns) {
      t.setValue(s, rows.get(s));
    }
    for (String s : new String[] {"BASE", "PORCENT", "IMPORTE"}) {
      t.setValue("F." + s, rows.get(s));
    }
    t.updateAndUnderline("NOMBRE", "IMPORTE");
  }

  @Override
  public InsetBox pageAt(int n) {
    InsetBox b = newPage();
    TableLayout t = new TableLayout(table);
    b.addChild(t);
    writeHeaderRows(t);
    int h = t.getAvailableHeight();
    while (rows.hasNext() && t.getAvailableHeight() > 0) {
      // Stops before a retention row, so the new block starts on a fresh page where
      // writeHeaderRows reads its label.
      if (rows.get("TIPORET") != null) {
        // A new retention type block begins.
        break;
      }
      if (rows.get("CONCOD") != null) {
        // Contact block begins a new row.
        if (t.getAvailableHeight() < h) { // this page already has rows
          t.underlineKeys();
        }
        boolean ok = writeRow(t);
        if (!ok) {
          break;
        }
      } else if (rows.get("ANYO") != null) {
        // Invoice detail row.
        writeInvoiceRow(t);
      } else {
        // Any row that is not a retention, contact or invoice row fails here.
        throw new AssertionError();
      }
      rows.next();
    }
    // Totals print only when a block ends. A page that ends mid-block keeps adding to them.
    boolean lastPage = !rows.hasNext() || rows.get("TIPORET") != null;
    // A TIPORET row starts a new tax retention block.
    if (lastPage) {
      // End of the data or of the current retention block.
      writeTotals(t);
    }
    // h is measured after the header rows. A page that got only a header, with no rows and no
    // totals, returns null.
    return t.getAvailableHeight() < h ? b : null;
  }

  final WithholdingListing owner;
  private SQLQuery rows;

  private TableLayout table;
  private boolean withInvoices;
  private boolean purchase;
  private boolean withSelection;

  // Columns of the main contact row:
  private ArrayList mainColumns;
  // Columns of the optional invoice detail row:
  private ArrayList invoiceColumns;

  // Totals per tax rate, updated as rows are written.
  private TreeMap totalsByRate = new TreeMap(); // (BigDecimal key, SQLRow)
  private StringBuilder addressBuffer = new StringBuilder();
  private SQLRowType totalsRowType = new SQLRowType(); // two columns only

  private SummaryBuilder selectionFilters; // null unless withSelection
  private String retentionLabel; // "TIPORET  :  NOMBRE", null in VAT sales
}
