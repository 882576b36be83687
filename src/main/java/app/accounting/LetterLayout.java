/*
 * Loads one collection-letter format by code, joined with its logo and letterhead. It turns that
 * format into reusable pieces: the page frame group, a rounded box for the address, a TableLayout
 * with header and detail column groups, the split letter text and, for duplex formats, a back
 * page. LetterPages reads these fields to build each page. The constructor runs the query, then
 * builds the layout and the optional back page from the first row.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class LetterLayout {
   private Dimension pageSize;
   private Insets margins;
   /**
    * Lines that the table derives from the TEXTO column; they are set after the table exists.
    */
   LinkedList textLines;
   private boolean decimalComma;
   boolean originalColor;

   /**
    * Created by setMargins; LetterPages creates the address text block from it.
    */
   PaddedBox pageLayout;
   Group document;
   TableLayout table;
   /**
    * Column-name snapshots taken while building the table, marking the header group and the detail
    * group.
    */
   ArrayList headerRows, footerRows;
   /**
    * Null unless the format has DUPLEX set; LetterPages tests for null.
    */
   InsetBox duplexPage;
   final AmortizationListing owner;

   LetterLayout(AmortizationListing report, Connection con, Integer code)
   throws SQLException {
      owner= report;
      StringBuilder sql= new StringBuilder();
      sql.append("SELECT FECHA,LOCALIDAD,TOTAL,PAGINA,TEXTO,DOCUMENTO,");
      sql.append("FECHADOC,FECHAVEN,IMPORTE,SITUACION,LOGOTIPO,MEMBRETE,");
      sql.append("LENGUAJE,FFECHA,FFECHAEF,COMADECIMAL,PIE1,PIE2,");
      sql.append("PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,");
      sql.append("DUPLEX,L.IMAGEN,M.MEMBRETN,M.MEMBRETR ");
      sql.append("FROM FORCOBROSCARTA,LOGOTIPOS L,MEMBRETES M ");
      sql.append("WHERE CODIGO=? AND ");
      sql.append("LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO");
      try (PreparedStatement stm= con.prepareStatement(sql.toString())) {
         stm.setObject(1, code);
         ResultSet rs= stm.executeQuery();
         // Only the first row matching the code is read.
         rs.next();
         loadRow(rs);
         loadDuplex(rs);
      }
   }

   /**
    * The order is required: setMargins creates pageLayout before it is added to the header area.
    * page.layout() must run before buildHeaderTable, which needs the bounds of headerBox. The
    * table must exist before TEXTO is split into lines.
    */
   private void loadRow(ResultSet row) throws SQLException {
      decimalComma= row.getBoolean("COMADECIMAL");
      originalColor= row.getBoolean("COLORORG");
      setMargins();
      FlowElement headerBox= new FlowElement();
      PageFlow headerArea= new PageFlow(false);
      headerArea.add(loadLetterhead(row), -1);
      headerArea.newLine();
      headerArea.add(pageLayout, -1);

      PageFlow page= buildPageFrame(row);
      page.add(headerArea, 110);
      page.newLine();
      page.add(headerBox, -1);

      addFooterLines(page, row);
      page.layout();
      document= (Group)page.build();

      buildHeaderTable(headerBox.getBounds(), row);
      textLines= table.getColumnValues("TEXTO", row.getString("TEXTO"));
   }

   /**
    * The usable area is the page size minus the margins. For example, a width of 800 with left and
    * right margins of 40 each leaves 720, and the height is reduced the same way.
    */
   private PageFlow buildPageFrame(ResultSet row) throws SQLException {
      pageSize= new Dimension(owner.getPageSize().width, owner.getPageSize().height);
      margins= new Insets(
         PageUnits.toPixels(row.getInt("PAGMARSUP")),
         PageUnits.toPixels(row.getInt("PAGMARIZQ")),
         PageUnits.toPixels(row.getInt("PAGMARINF")),
         PageUnits.toPixels(row.getInt("PAGMARDER"))
      );
      Rectangle bounds= new Rectangle(pageSize);
      bounds.width-= margins.left + margins.right;
      bounds.height-= margins.top + margins.bottom;

      return new PageFlow(bounds, true);
   }

   private FlowElement loadLetterhead(ResultSet row) throws SQLException {
      ImageData logotype= null;
      // The logo is optional; with no image bytes, null is passed on.
      byte[] logotypeImage= (byte[])row.getObject("L.IMAGEN");
      if (logotypeImage != null) {
         logotype= new ImageData(logotypeImage);
      }
      String nameTop= row.getString("M.MEMBRETN");
      String nameBottom= row.getString("M.MEMBRETR");
      return new HeaderInfo(nameTop, nameBottom, logotype, null);
   }

   /**
    * Styles pageLayout as a box with a border, inner margins, rounded corners and a background
    * colour.
    */
   private void setMargins() {
      pageLayout= new PaddedBox();
      pageLayout.setBorder(2, 2, 2, 2);
      pageLayout.setMargin(4, 7, 4, 7);
      pageLayout.setArc(10, 10);
      pageLayout.setBackground(PageUnits.getBackgroundColor());
   }

   private void addFooterLines(PageFlow p, ResultSet row) throws SQLException {
      String line1= row.getString("PIE1"), line2= row.getString("PIE2");
      // A line break is added only when at least one footer line exists. The second line uses the
      // light colour.
      if (line1 != null || line2 != null) {
         p.newLine();
      }
      Label footer;
      if (line1 != null) {
         footer= new Label(line1, FontStyle.PLAIN);
         p.addGap(1);
         p.add(footer, 19);
      }
      if (line2 != null) {
         footer= new Label(line2, FontStyle.PLAIN, PageUnits.getLightColor());
         p.addGap(1);
         p.add(footer, 19);
      }
   }

   private void buildHeaderTable(Rectangle bounds, ResultSet row) throws SQLException {
      DecimalFormatter dec10= new DecimalFormatter(12, 2, true);
      dec10.setCommaDecimal(decimalComma);
      String city= row.getString("LOCALIDAD");
      String lang= row.getString("LENGUAJE");
      DateFormatter docDate=
         new DateFormatter(row.getString("FFECHAEF"), lang);
      // When the locality ends in a letter, a comma is appended before the date, e.g. "Sevilla"
      // becomes the prefix "Sevilla, ".
      char lastChar= city.charAt(city.length() - 1);
      if (Character.isLetter(lastChar)) {
         city+= ",";
      }
      String today= city + " ";
      PrefixedDate mainDate=
         new PrefixedDate(this, row.getString("FFECHA"), lang, today);
      table= new TableLayout(bounds, FontStyle.PLAIN);
      // The first line holds the date, the total with its currency, and the page number.
      table.addText("FECHA", row.getString("FECHA"));
      table.setFormatter("FECHA", mainDate);
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText("TOTAL", row.getString("TOTAL"), dec10);
      table.addSpacer(4);
      table.addPair("T.MONEDA", "", "WWW");
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText("PAGINA", row.getString("PAGINA"), new IntegerFormatter(3));
      headerRows= table.getColumnNames();
      table.fitWidth();
      // The detail line holds the due date, document, document date, amount with currency and
      // status.
      table.addText("FECHAVEN", row.getString("FECHAVEN"), docDate);
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText("DOCUMENTO", row.getString("DOCUMENTO"));
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText("FECHADOC", row.getString("FECHADOC"), docDate);
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText("IMPORTE", row.getString("IMPORTE"), dec10);
      table.addSpacer(4);
      table.addPair("MONEDA", "", "WWW");
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText("SITUACION", "Situación");
      footerRows= table.getColumnNames();
      table.fitWidth();
      // The text paragraph comes last, outside both snapshots.
      table.addColumn("TEXTO", FontStyle.PARAGRAPH);
      table.fitWidth();
   }

   private void loadDuplex(ResultSet row) throws SQLException {
      if (row.getBoolean("DUPLEX")) duplexPage= createBackPage();
   }

   /**
    * Every page that LetterPages builds, not just the duplex back page, starts from a box made
    * here with the same size and margins.
    */
   final InsetBox createBackPage() {
      return new InsetBox(pageSize, margins);
   }
}
