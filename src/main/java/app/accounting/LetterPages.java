/*
 * Supplies the pages of a collection-letter run. The constructor loads the letter format into the
 * owner's cardFactory and runs the letter query. pageAt then builds one page per call, walking
 * forward through the rows. A row with a non-null CLIENTE starts a new letter: the address, the
 * code box and the template are built from it, and page 1 also prints the letter text. The rows
 * that follow, which have a null CLIENTE, are payment lines; they fill the page until space runs
 * out, and the next call continues the same letter. With duplex formats, a letter that would start
 * on an even page gets the shared back page first.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import lib.util.XDate;

class LetterPages extends PageSource {
   private XDate date;
   private SQLQuery rows;
   private int pageNumber;
   private TextBlock headerBox, footerBox;   // Destinatario y código de cliente.
   private TableLayout template;  // Dimensiones y datos con valores fijos, rellena detalles.
   final AmortizationListing owner;

   LetterPages(AmortizationListing report, Rectangle content, Connection con,
   DataRow fields) throws SQLException {
      super(content);
      owner= report;
      owner.cardFactory= new LetterLayout(owner, con, fields.getInteger("FORMATO"));
      date= fields.getDate("FECHA");
      rows= owner.owner.runLetterQuery(con, fields);
      // Records whether the query returned any row.
      owner.listingEnabled= rows.hasNext();
   }

   /**
    * The address, code box and template are built while the cursor is still on the client row;
    * next() then moves it to the first payment row.
    */
   private void startPage() {
      pageNumber= 1;
      buildHeaderBox();
      buildTemplate();
      rows.next();
   }

   private void buildHeaderBox() {
      headerBox= owner.cardFactory.pageLayout.createText();
      String str;
      if ((str= rows.getString("NOMBREF")) != null) {
         headerBox.append(str);
      }
      if ((str= rows.getString("NOMBREC")) != null) {
         headerBox.append(str);
      }
      if ((str= rows.getString("DOMICILIO")) != null) {
         headerBox.append(str);
      }
      if ((str= rows.getString("DOMICILIO2")) != null) {
         headerBox.append(str);
      }
      // Postal code and town share a line, e.g. "41001  Sevilla".
      if (rows.get("CPOSTAL") != null || rows.get("POBLACION") != null) {
         if ((str= rows.getString("CPOSTAL")) != null) {
            headerBox.appendToLine(str + "  ");
         }
         if ((str= rows.getString("POBLACION")) != null) {
            headerBox.appendToLine(str);
         }
         headerBox.breakLine();
      }
      if ((str= rows.getString("PROVINCIA")) != null) {
         headerBox.append(str);
      }
      if ((str= rows.getString("PAIS")) != null) {
         headerBox.append(str);
      }
      // The code box is built from the address block's result, aligned to the bottom right, and
      // shows the client code.
      footerBox= new TextBlock(headerBox.build());
      footerBox.setAlignment(HAlign.RIGHT, VerticalAlign.BOTTOM);
      footerBox.append("Cód: " + rows.get("CLIENTE") + " ");
   }

   /**
    * Each letter copies the format's table and sets the header values. FECHA comes from the
    * selection, and TOTAL comes from the client row's IMPORTE.
    */
   private void buildTemplate() {
      template= new TableLayout(owner.cardFactory.table);
      template.layoutGroupDefault(owner.cardFactory.headerRows);
      template.setValue("FECHA", date);
      template.setValue("TOTAL", rows.get("IMPORTE"));
      template.setValue("T.MONEDA", rows.get("MONEDA"));
   }

   private void addTextLines(TableLayout t) {
      for (String r: (LinkedList<String>)owner.cardFactory.textLines) {
         t.setValue("TEXTO", r);
      }
      t.updateLayout();
      t.updateLayout();
   }

   private void addPaymentRows(TableLayout t) throws SQLException {
      t.layoutGroupDefault(owner.cardFactory.footerRows);
      // An error is thrown when the header and letter text leave no room for a single payment
      // line.
      if (t.getAvailableHeight() == 0) {
         throw new SQLException("No queda espacio para los cobros.");
      }
      // Stops when the page is full, the rows run out, or the next client's row is reached.
      while (t.getAvailableHeight() > 0
      && rows.hasNext() && rows.get("CLIENTE") == null) {
         t.setValue("FECHAVEN", rows.get("FECHAVEN"));
         t.setValue("DOCUMENTO", rows.get("DOCUMENTO"));
         t.setValue("FECHADOC", rows.get("FECHADOC"));
         t.setValue("IMPORTE", rows.get("IMPORTE"));
         t.setValue("MONEDA", rows.get("MONEDA"));
         t.setValue("SITUACION", rows.get("SITUACION"));
         t.underlineKeys();
         rows.next();
      }
   }

   /**
    * The page number is recorded in the owner's excluded rows, and the shared back page is
    * returned.
    */
   private InsetBox reuseDuplicatePage(int page) {
      owner.excludedRows.add(page);
      return owner.cardFactory.duplexPage;
   }

   @Override
   public InsetBox pageAt(int page) throws SQLException {
      // Returning null ends the run.
      if (!rows.hasNext()) {
         return null;
      }
      if (rows.get("CLIENTE") == null) {
         pageNumber++;
      } else {
         // The back page is returned without moving the cursor, so the following odd page starts
         // the letter. Each letter therefore begins on the front of a sheet.
         if (owner.cardFactory.duplexPage != null && page % 2 == 0) {
            return reuseDuplicatePage(page);
         }
         startPage();
      }
      InsetBox pg= owner.cardFactory.createBackPage();
      pg.addChild(headerBox);
      pg.addChild(footerBox);
      TableLayout t= new TableLayout(template);
      pg.addChild(t);
      // Page numbers count within the current letter, starting at 1.
      t.setValue("PAGINA", pageNumber);
      t.underlineKeys();
      t.updateLayout();
      if (pageNumber == 1) {
         addTextLines(t);
      }
      addPaymentRows(t);
      return pg;
   }
}
