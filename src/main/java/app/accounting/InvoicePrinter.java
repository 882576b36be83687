/*
 * Lays out and paginates one invoice from a Facturae XML document as table pages. The constructor
 * picks one Invoice element from the record, and buildLayout builds a column template once. Each
 * pageAt call copies that template. The call for page 1 also prints the signature result, the
 * parties and the header, and fills the row queues and line lists from the invoice. Every call
 * then drains those queues section by section until the page height runs out. Leftover rows carry
 * over to the next call, and a call that adds nothing returns null.
 */
package app.accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.ArrayDeque;
import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;

/**
   Representa e imprime una Factura-E
   (factura electr&oacute;nica en formato XML).
*/

class InvoicePrinter extends PageSource
{
   /**
    * Whole XML document taken from the record's FACTURA value. It is used for signature
    * verification and for the Parties and ThirdParty blocks, which sit outside the individual
    * Invoice element.
    */
   private XmlNode facture;
   /**
    * Invoice element chosen by INDICE. Header, payments, taxes, items, discounts, legal literals
    * and additional data are all read from it.
    */
   private XmlNode invoiceNode;
   /**
    * Column template built once by buildLayout. pageAt copies it for each page, and its available
    * height is the reference used to tell whether a page copy has already received content.
    */
   private TableLayout layout;
   /**
    * Column-name snapshots taken at fixed points in buildLayout. Each add method passes one to
    * layoutGroup or layoutGroupDefault to lay out its section.
    */
   private ArrayList headerFields;
   private ArrayList paymentFields;
   private ArrayList deliveryFields;
   /**
    * Tax columns without the delivery-note columns, derived from taxFields in buildLayout.
    */
   private ArrayList taxOnlyFields;
   private ArrayList taxFields;
   private ArrayList itemFields;
   private ArrayList discountFields;
   /**
    * Text lines still to print. A page that runs out of height leaves the remainder here for the
    * next pageAt call.
    */
   private LinkedList headerObservations = new LinkedList();
   private LinkedList legalLines = new LinkedList();
   private LinkedList additionalLines = new LinkedList();
   /**
    * Row queues filled on page 1 and drained by the add methods. Rows are XArray: a multi-entry
    * row is a full record, and a one-entry row is a continuation line printed under the previous
    * record.
    */
   private ArrayDeque paymentRows = new ArrayDeque();
   private ArrayDeque deliveryRows = new ArrayDeque(); // albaranes
   private ArrayDeque taxRows = new ArrayDeque();
   private ArrayDeque itemRows = new ArrayDeque();
   private ArrayDeque discountRows = new ArrayDeque();

/**
   Construye un objeto <code>InvoicePrinter</code> (impresor de facturas).
*/

   InvoicePrinter (FacturaeViewer dialog, Rectangle size, Connection con, DataRow record)
   {
      super (size);
      this.owner = dialog;
      // The record must carry the parsed document under FACTURA and a valid index under INDICE;
      // the cast assumes an XmlNode value.
      facture = (XmlNode)record.getValueByName ("FACTURA"); // factura completa
      // INDICE picks one of the children matching FacturaeViewer.INVOICE_TAGS, so a file with
      // several invoices yields one printer per invoice.
      invoiceNode = facture.getChildren (FacturaeViewer.INVOICE_TAGS).get // sublistado (nodo Invoice)
         (record.getIntByName ("INDICE"));
      // Must run before any pageAt call, which copies layout.
      buildLayout();
   }

   private void buildLayout()
   {
      TextFormatter formatOne = new TextFormatter ("WWW");
      DateFormatter formatTwo = new DateFormatter();
      DecimalFormatter formatFive = new DecimalFormatter (5, 2); // para los porcentajes
      DecimalFormatter formatNine = new DecimalFormatter (9, 2); // para los importes
      layout = new TableLayout (getSize(), FontStyle.DEFAULT);
      // Column order matters from here on: positions and widths of later columns are taken from
      // getBounds of earlier ones.
      final TableLayout table = layout;

      table.addColumnOfWidth ("SUJETO", -5);
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addColumnOfWidth ("FIRMA", -3);
      table.fitWidth();
      table.addColumn ("NOMBRE", FontStyle.TEXT);
      table.addNewColumnBlock();
      table.addColumn ("DOMICILIO", FontStyle.TEXT);
      // Name and address columns are fitted inside the party title column's bounds, so a party's
      // name and address print under its title.
      table.fitToBounds (table.getBounds ("SUJETO"));
      table.addColumnNamed ("TDOMICILIO");
      table.fitToBounds (table.getBounds ("DOMICILIO"));
      // XADES and ERROR share FIRMA's x and width. addSignature fills only one of them, so the
      // verification text always appears under the "Firma digital" label.
      Rectangle usable = table.getBounds ("FIRMA"); // para la firma
      table.addColumn ("XADES", FontStyle.SIGNATURE, usable.x, usable.width);
      table.addColumn ("ERROR", FontStyle.SIGNATURE, usable.x, usable.width);
      table.setColor ("ERROR", java.awt.Color.red); // para los mensajes de error

      table.addTextOfWidth ("SERIE", "Serie factura", -2);
      table.addNewColumnBlock(); // espacio entre columnas
      table.addTextOfWidth ("NUMERO", "Nº factura", -3);
      table.addNewColumnBlock();
      table.addText ("FACFECHA", "Fecha", formatTwo);
      table.addNewColumnBlock();
      table.addText ("MONEDA", "Moneda", formatOne);
      table.addNewColumnBlock();
      table.addText ("MONEDA2", "M. impuestos", formatOne);
      table.addNewColumnBlock();
      table.addText ("BRUTO", "Importe bruto", formatNine);
      table.addNewColumnBlock();
      table.addText ("TOTALF", "Importe total", formatNine);
      // Header snapshot; the following fitWidth starts a new row of columns for titles and
      // observations.
      headerFields = table.getColumnNames(); // cabecera

      table.fitWidth();
      table.addColumnNamed ("TITULO");
      table.fitWidth();
      table.addColumn ("OBSERV", FontStyle.TEXT);

      table.fitWidth();
      table.addText ("FECHAVEN", FontStyle.TEXT, "Vencimiento", formatTwo);
      table.addText ("IMPORTE", FontStyle.TEXT, "Importe", formatNine);
      table.addNewColumnBlock();
      table.addText ("FORMAPAGO", FontStyle.TEXT, "Forma de pago",
         new TextFormatter ("Contrato adjudicación"));
      table.addNewColumnBlock();
      table.addText ("IBAN", FontStyle.ACCOUNT, "IBAN", new TextFormatter (34));
      table.addSpacer (4);
      table.addText ("BIC", FontStyle.ACCOUNT, "BIC", new TextFormatter (11));
      table.addNewColumnBlock();
      table.addText ("DOCUMENTO", FontStyle.TEXT, "Referencia");
      paymentFields = table.getColumnNames(); // pago al vencimiento

      table.fitWidth();
      // The spacer is FORMAPAGO's x, so payment observation lines start under the payment-method
      // column rather than at the left margin.
      table.addSpacer (table.getBounds ("FORMAPAGO").x);
      table.addText ("PAGODESC", FontStyle.TEXT, "Observaciones");

      table.fitWidth();
      table.addText ("ALBNUM", "Nº albarán");
      table.addNewColumnBlock();
      table.addText ("ALBFECHA", "Fecha", formatTwo);
      // Delivery snapshot taken without a fitWidth before the tax columns, so the taxFields
      // snapshot below also contains ALBNUM and ALBFECHA.
      deliveryFields = table.getColumnNames(); // albarán

      table.addNewColumnBlock();
      table.addNewColumnBlock();
      table.addText ("IVA", "Impuestos", new TextFormatter ("IECDPCAC"));
      table.addNewColumnBlock();
      table.addText ("IVABIM", "Base imponible", formatNine);
      table.addNewColumnBlock();
      table.addText ("IVAPOR", "%", formatFive);
      table.addNewColumnBlock();
      table.addText ("IVAIMP", "Cuota", formatNine);
      table.addNewColumnBlock();
      table.addNewColumnBlock();
      // Both surcharge columns carry the same title here; addDeliveryNotes retitles them before
      // printing.
      table.addText ("REQUIV", "equivalencia", formatFive);
      table.addNewColumnBlock();
      table.addText ("RECIMP", "equivalencia", formatNine);
      taxFields = table.getColumnNames(); // albarán e impuestos
      taxOnlyFields = new ArrayList (taxFields); // solamente impuestos
      // Removing the delivery columns leaves only IVA through RECIMP.
      taxOnlyFields.removeAll (deliveryFields);
      table.fitWidth();

      Rectangle delivery = table.getBounds ("ALBFECHA"); // para el albarán
      // ALBARAN spans from the left edge to the end of ALBFECHA, and IMPUESTOS spans IVA through
      // RECIMP. These two wide columns exist only to draw a rule under each half of the
      // delivery/tax table.
      table.addColumn ("ALBARAN", 0, delivery.x + delivery.width);
      Rectangle tax = table.getBounds ("IVA"); // para el IVA
      Rectangle surcharge = table.getBounds ("RECIMP"); // para el recargo de equivalencia
      table.addColumn ("IMPUESTOS", tax.x, surcharge.x + surcharge.width - tax.x);

      table.addText ("DESCRIP", FontStyle.ITEM, "Descripción");
      table.addNewColumnBlock();
      table.addText ("REFERENCIA", FontStyle.REFERENCE, "Referencia", new TextFormatter (20));
      table.addNewColumnBlock();
      table.addText ("UNIDADES", FontStyle.ITEM, "Unidades", formatNine);
      table.addNewColumnBlock();
      table.addText ("PRECIO", FontStyle.ITEM, "Precio", formatNine);
      table.addNewColumnBlock();
      table.addText ("DESCUENTO", FontStyle.ITEM, "% Dto", formatFive);
      table.addNewColumnBlock();
      table.addText ("TOTAL", FontStyle.ITEM, "Total", formatNine);
      table.addNewColumnBlock();
      table.addText ("TIPOIVA", FontStyle.ITEM, "% IVA", formatFive);
      itemFields = table.getColumnNames();

      table.fitWidth();
      table.addText ("DTOCOM", FontStyle.ITEM, "Descuentos generales");
      table.addNewColumnBlock();
      // Widths are spread between the left edge and DESCUENTO's x, so the discount description
      // ends where the item "% Dto" column begins.
      table.distributeWidths (0, table.getBounds ("DESCUENTO").x);
      // Discounts reuse the item columns DESCUENTO and TOTAL, so a general discount's rate and
      // amount line up under the item percentages and totals.
      discountFields = new ArrayList();
      discountFields.add ("DTOCOM"); // descripción
      discountFields.add ("DESCUENTO"); // % de descuento
      discountFields.add ("TOTAL"); // base imponible
   }

   @Override
   public InsetBox pageAt (int pageCount)
   {
      // Each page gets a fresh copy of the template, so column state from a previous page does not
      // leak into this one.
      InsetBox pageInfo = newPage();
      TableLayout table = new TableLayout (layout);
      // Height before anything is added; comparing it with the height at the end tells whether
      // this page received any content.
      int pageHeight = table.getAvailableHeight(); // para ver si se añade algo a la página
      pageInfo.addChild (table);
      // The collect calls run only here, so page 1 must be requested first. Requesting it again
      // would enqueue every row a second time.
      if (pageCount == 1)
      {
         addSignature (table);
         addParties (table);
         addHeader (table);
         collectInstallments (table);
         collectDeliveryNotes();
         collectTaxes();
         collectItems (table);
         collectGeneralDiscounts (table);
         collectLegalLiterals (table);
         collectAdditionalInfo (table);
      }
      // Sections are emitted in a fixed order. An add method that finds under 4 units of height
      // returns at once, so a section still holding rows at the bottom of a page blocks the later
      // sections until the next page.
      addHeaderObservations (table);
      addPayments (table);
      addDeliveryNotes (table);
      addItems (table);
      addDiscounts (table);
      addLegalLiterals (table);
      addAdditionalInfo (table);
      // Null means no row, line or label was added, which tells the caller that the invoice is
      // exhausted.
      return (table.getAvailableHeight() < pageHeight ? pageInfo : null);
   }

// Métodos privados ----------------------------

   private void addSignature (TableLayout table)
   {
      table.setValue ("FIRMA", "Firma digital");
      table.addRuleBelow ("FIRMA");
      // Aligns the three columns to the same starting row before the verification text is written.
      equalizeFieldHeights (table, "FIRMA", "XADES", "ERROR");
      SignatureResult result = facture.verifySignature();
      // A valid signature's report goes to XADES; any other result goes to the red ERROR column.
      addAllLines (table, (result.isValid() ? "XADES" : "ERROR"), result.toString());
   }

   private void addParties (TableLayout table)
   {
      XmlNode root = facture;
      // Parties lives under the document root, not under the Invoice element, which is why facture
      // is used here.
      XmlNode node = root.getChild ("Facturae","Parties");
      addParty (table, node.getChild ("SellerParty"), "Datos vendedor");
      // The party title column is cleared between parties before the next title is set.
      table.clearColumn ("SUJETO");
      addParty (table, node.getChild ("BuyerParty"), "Datos comprador");
      // The third-party issuer is optional and printed only when FileHeader contains a ThirdParty
      // block.
      node = root.getChild ("Facturae","FileHeader","ThirdParty");
      if (node != null)
      {
         table.clearColumn ("SUJETO");
         addParty (table, node, "Factura emitida por un tercero");
      }
   }

   private void addParty (TableLayout table, XmlNode parent, String title)
   {
      // Brings the four party columns to the same row so the new title starts level with the end
      // of the previous party's longest column.
      equalizeFieldHeights (table, "SUJETO", "NOMBRE", "TDOMICILIO", "DOMICILIO");
      table.setValue ("SUJETO", title);
      table.setValue ("TDOMICILIO", "Dirección");
      table.addRuleBelow ("SUJETO");
      equalizeFieldHeights (table, "SUJETO", "NOMBRE", "TDOMICILIO", "DOMICILIO");
      // A party without a LegalEntity child is treated as an Individual, and every following path
      // uses this element name.
      String type = (parent.getChild ("LegalEntity") != null ? // persona jurídica
         "LegalEntity" : "Individual"); // o física
      if ("LegalEntity".equals (type))
      {
         addAllLines (table, "NOMBRE", parent.getText (type, "CorporateName")); // razón social
         addAllLines (table, "NOMBRE", parent.getText (type, "TradeName")); // nombre comercial
      }
      else // Individual
      {
         // Builds "FirstSurname SecondSurname, Name", dropping the second surname and its space
         // when absent; for example the parts A, B and C give "A B, C".
         StringBuilder builder = new StringBuilder();
         builder.append (parent.getText (type, "FirstSurname"));
         String surname;
         if ((surname = parent.getText (type, "SecondSurname")) != null) // segundo apellido
            builder.append (' ').append (surname);
         builder.append (", ").append (parent.getText (type, "Name")); // nombre
         addAllLines (table, "NOMBRE", builder.toString());
      }
      table.setValue ("NOMBRE", "NIF:  " +
         parent.getText ("TaxIdentification","TaxIdentificationNumber"));
      // The name column is cleared once its name and tax-id lines are set.
      table.clearColumn ("NOMBRE");
      // The Spanish address prints as address lines, "PostCode  Town" and province. Otherwise
      // OverseasAddress is expected and prints as address lines, postcode-and-town and "Province,
      // CountryCode".
      XmlNode child = parent.getChild (type, "AddressInSpain"); // dirección española
      if (child != null)
      {
         addAllLines (table, "DOMICILIO", child.getText ("Address"));
         table.setValue ("DOMICILIO", child.getText ("PostCode") + "  " + child.getText ("Town"));
         table.setValue ("DOMICILIO", child.getText ("Province"));
      }
      else // dirección no española
      {
         child = parent.getChild (type, "OverseasAddress");
         addAllLines (table, "DOMICILIO", child.getText ("Address"));
         table.setValue ("DOMICILIO", child.getText ("PostCodeAndTown"));
         table.setValue ("DOMICILIO", child.getText ("Province") + ", " +
            child.getText ("CountryCode"));
      }
      // Leaves all four columns at the height of the longest one, so the next party or the header
      // starts below the entire block.
      equalizeFieldHeights (table, "SUJETO", "NOMBRE", "TDOMICILIO", "DOMICILIO");
   }

   private void addHeader (TableLayout table)
   {
      table.updateLayout();
      table.updateLayout();
      // The header group uses the column snapshot taken for it in buildLayout.
      table.layoutGroupDefault (headerFields); // opción por defecto
      XmlNode node = invoiceNode.getChild ("InvoiceHeader");
      table.setValue ("SERIE", node.getText ("InvoiceSeriesCode"));
      table.setValue ("NUMERO", node.getText ("InvoiceNumber"));
      node = invoiceNode.getChild ("InvoiceIssueData");
      // Dates and amounts are converted by the owner viewer, so formatting rules live there and
      // are shared with the other sections.
      table.setValue ("FACFECHA", owner.getDate (node, "IssueDate"));
      table.setValue ("MONEDA", node.getText ("InvoiceCurrencyCode"));
      table.setValue ("MONEDA2", node.getText ("TaxCurrencyCode"));
      node = invoiceNode.getChild ("InvoiceTotals");
      table.setValue ("BRUTO", owner.getAmount (node, "TotalGrossAmountBeforeTaxes"));
      table.setValue ("TOTALF", owner.getAmount (node, "TotalExecutableAmount"));
      table.underlineKeys();
      // A corrective invoice adds a free-text block. For example, reason R, method M and corrected
      // number 7 without a series give "Factura rectificativa.   Motivo:  R.   Método de
      // corrección:  M.\nFactura rectificada  -  número:  7\n".
      node = invoiceNode.getChild ("InvoiceHeader","Corrective"); // factura rectificativa
      if (node != null)
      {
         StringBuilder builder = new StringBuilder();
         builder.append ("Factura rectificativa.   ");
         builder.append ("Motivo:  " +
            node.getText ("ReasonDescription"));
         builder.append (".   Método de corrección:  ");
         builder.append (node.getText ("CorrectionMethodDescription") + ".\n");
         builder.append ("Factura rectificada  -  ");
         if (node.getText ("InvoiceSeriesCode") != null)
         {
            builder.append ("serie:  ");
            builder.append (node.getText ("InvoiceSeriesCode") + "  -  ");
         }
         builder.append ("número:  " +
            node.getText ("InvoiceNumber") + "\n");
         String string = node.getText ("AdditionalReasonDescription");
         if (string != null)
            builder.append (string);
         // The text is only split into observation lines here; addHeaderObservations prints them
         // on this and later pages.
         headerObservations = table.getColumnValues ("OBSERV", builder.toString());
      }
   }

   private void addHeaderObservations (TableLayout table)
   {
      // Stops when the page is full; unprinted lines stay in the list for the next page.
      while (table.getAvailableHeight() > 0 && !headerObservations.isEmpty())
      {
         table.setValue ("OBSERV", headerObservations.removeFirst());
         table.updateLayout(); // de la primera a la última línea
      }
   }

   private void addLegalLiterals (TableLayout table)
   {
      if (legalLines.isEmpty())
         return;
      else
      if (table.getAvailableHeight() < 4) // espacio insuficiente
      {
         table.settleLayout();
         return;
      }
      else
      if (table.getAvailableHeight() < layout.getAvailableHeight()) // página nueva
         table.updateLayout(); // para dar formato a la etiqueta "Literales legales"
      table.setValue ("TITULO", "Literales legales");
      table.addRuleAcross ("TITULO", "TITULO");
      // Each line is set and then committed with updateLayout, one row per line, until the height
      // or the list runs out.
      while (table.getAvailableHeight() > 0 && !legalLines.isEmpty())
      {
         table.setValue ("OBSERV", legalLines.removeFirst()); // se cambia el formato
         table.updateLayout(); // y se añade la línea
      }
   }

   private void addAdditionalInfo (TableLayout table)
   {
      if (additionalLines.isEmpty())
         return;
      else
      if (table.getAvailableHeight() < 4) // espacio insuficiente
      {
         table.settleLayout();
         return;
      }
      else
      if (table.getAvailableHeight() < layout.getAvailableHeight()) // página nueva
         table.updateLayout(); // para dar formato a la etiqueta "Información adicional"
      table.setValue ("TITULO", "Información adicional");
      table.addRuleAcross ("TITULO", "TITULO");
      while (table.getAvailableHeight() > 0 && !additionalLines.isEmpty())
      {
         table.setValue ("OBSERV", additionalLines.removeFirst()); // se cambia el formato
         table.updateLayout(); // y se añade la línea
      }
   }

   private void addPayments (TableLayout table)
   {
      // Skips the section when there is nothing to print or fewer than 4 units remain, so a
      // payment record never starts at the very bottom of a page.
      if (table.getAvailableHeight() < 4 || paymentRows.isEmpty())
         return;
      if (table.getAvailableHeight() < layout.getAvailableHeight()) // página nueva
         table.updateLayout();
      table.layoutGroupDefault (paymentFields);
      while (table.getAvailableHeight() > 0 && !paymentRows.isEmpty())
      {
         XArray row = (XArray)paymentRows.removeFirst(); // fila (una entrada = un pago)
         // A one-entry row is an observation line from collectInstallments and goes to PAGODESC;
         // full rows fill the six columns in the order they were built.
         if (row.size() == 1)
            table.setValue ("PAGODESC", row.get (0));
         else
         {
            int count = 0;
            table.setValue ("FECHAVEN", row.get (count++)); // vencimiento
            table.setValue ("IMPORTE", row.get (count++));
            table.setValue ("FORMAPAGO", row.get (count++)); // (tipo de pago)
            table.setValue ("IBAN", row.get (count++));
            table.setValue ("BIC", row.get (count++));
            table.setValue ("DOCUMENTO", row.get (count++)); // referencia
            assert row.size() == count;
         }
         // When the next row is a continuation line, the record is only advanced so its
         // observations stay attached; otherwise underlineKeys closes the record.
         if (!paymentRows.isEmpty() &&
            ((XArray)paymentRows.getFirst()).size() == 1) // observaciones adicionales
            table.updateLayout();
         else
            table.underlineKeys();
      }
   }

   private void collectInstallments (TableLayout table)
   {
      List payments = invoiceNode.getChildren ("PaymentDetails","Installment");
      // Without installments the method returns before owner.totalsByRate is replaced.
      if (payments == null)
         return;
      // Fresh per-invoice map from due date to total amount due, filled by addInstallmentTotal.
      owner.totalsByRate = new TreeMap();
      Iterator iterator = payments.iterator(); // recibos, letras, etc
      while (iterator.hasNext())
      {
         XmlNode installmentNode = (XmlNode)iterator.next();
         XDate due = owner.getDate (installmentNode, "InstallmentDueDate");
         BigDecimal total = owner.getAmount (installmentNode, "InstallmentAmount");
         addInstallmentTotal (due, total); // pago a los vencimientos
         // The six entries are due date, amount, payment-means name, IBAN, BIC and reconciliation
         // reference, the order addPayments reads them back in.
         XArray row = new XArray (6);
         row.add (due); // vencimiento
         row.add (total); // importe
         row.add (paymentMeansName (installmentNode, "PaymentMeans")); // tipo de pago
         String codeString = installmentNode.getText ("PaymentMeans");
         XmlNode account = null; // se busca el nº de cuenta
         LinkedList childLines = new LinkedList();
         // Only payment means "02" and "04" look up an account: the account to be debited for a
         // direct debit, or to be credited for a transfer. Any other code leaves IBAN and BIC
         // blank.
         if ("02".equals (codeString)) // domiciliación
            account = installmentNode.getChild ("AccountToBeDebited");
         else
         if ("04".equals (codeString)) // transferencia
            account = installmentNode.getChild ("AccountToBeCredited");
         if (account != null)
         {
            row.add (account.getText ("IBAN"));
            row.add (account.getText ("BIC"));
            // Branch address lines go first, then CollectionAdditionalInformation lines; each is
            // enqueued after the payment row as a one-entry continuation row.
            childLines.addAll (table.getColumnValues // observaciones
               ("PAGODESC", branchAddress (account))); // sobre la cuenta
         }
         else
         {
            row.add (null); // para el IBAN
            row.add (null); // para el BIC
         }
         row.add (installmentNode.getText ("PaymentReconciliationReference"));
         paymentRows.enqueue (row);
         childLines.addAll (table.getColumnValues ("PAGODESC",
            installmentNode.getText ("CollectionAdditionalInformation")));
         for (String line : (LinkedList<String>)childLines)
         {
            row = new XArray (1);
            row.add (line);
            paymentRows.enqueue (row);
         }
      }
   }

   private void addInstallmentTotal (XDate due, BigDecimal amount)
   {
      // Sums installments that share a due date; for example 100.00 and 50.50 both due on the same
      // day leave 150.50 under that date.
      BigDecimal sum = (BigDecimal)owner.totalsByRate.get (due);
      if (sum == null)
         owner.totalsByRate.put (due, amount);
      else
         owner.totalsByRate.put (due, sum.add (amount));
   }

   private String branchAddress (XmlNode account)
   {
      StringBuilder builder = new StringBuilder();
      XmlNode branch;
      // A Spanish branch address is preferred. An overseas branch adds the country code; with
      // neither, an empty string is returned.
      if ((branch = account.getChild ("BranchInSpainAddress")) != null)
      {
         builder.append ("Dirección de la sucursal:  ");
         builder.append (branch.getText ("Address"));
         builder.append (" - ");
         builder.append (branch.getText ("PostCode"));
         builder.append ("  ");
         builder.append (branch.getText ("Town"));
         builder.append (" - ");
         builder.append (branch.getText ("Province"));
      }
      else
      if ((branch = account.getChild ("OverseasBranchAddress")) != null)
      {
         builder.append ("Dirección de la sucursal:  ");
         builder.append (branch.getText ("Address"));
         builder.append (" - ");
         builder.append (branch.getText ("PostCodeAndTown"));
         builder.append (" - ");
         builder.append (branch.getText ("Province"));
         builder.append (" - ");
         builder.append (branch.getText ("CountryCode"));
      }
      return (builder.toString());
   }

   private void addDeliveryNotes (TableLayout table)
   {
      // Delivery notes and taxes share one table, so the section runs while either queue has rows.
      if (table.getAvailableHeight() < 4 ||
         (deliveryRows.isEmpty() && taxRows.isEmpty()))
         return;
      if (table.getAvailableHeight() < layout.getAvailableHeight()) // página nueva
         table.updateLayout();
      // The surcharge titles are set on each page copy before the group is laid out.
      table.setTitle ("REQUIV", "% recargo");
      table.setTitle ("RECIMP", "Cuota rec.");
      table.updateLayout();
      table.layoutGroup (taxFields, false);
      table.addRuleBelow ("ALBARAN");
      table.addRuleBelow ("IMPUESTOS");
      // Each row pairs the next delivery note with the next tax line, side by side. When one queue
      // is longer, the other half of the row stays blank.
      while (table.getAvailableHeight() > 0 && (!deliveryRows.isEmpty() || !taxRows.isEmpty()))
      {
         XArray deliveryRow = (deliveryRows.isEmpty() ? null : (XArray)deliveryRows.removeFirst());
         XArray taxRow = (taxRows.isEmpty() ? null : (XArray)taxRows.removeFirst());
         if (deliveryRow != null)
         {
            int count = 0;
            table.setValue ("ALBNUM", deliveryRow.get (count++));
            table.setValue ("ALBFECHA", deliveryRow.get (count++));
            assert deliveryRow.size() == count;
         }
         if (taxRow != null)
         {
            int count = 0;
            table.setValue ("IVA", taxRow.get (count++)); // tipo del impuesto
            table.setValue ("IVABIM", taxRow.get (count++)); // base imponible
            table.setValue ("IVAPOR", taxRow.get (count++)); // tipo de gravamen del impuesto
            table.setValue ("IVAIMP", taxRow.get (count++)); // cuota del impuesto
            table.setValue ("REQUIV", taxRow.get (count++)); // tipo de gravamen del RE
            table.setValue ("RECIMP", taxRow.get (count++)); // importe que se paga por RE
            assert taxRow.size() == count;
         }
         // Commits the combined row first; the underlines are then drawn only under the halves
         // that actually received values.
         table.updateLayout();
         if (deliveryRow != null)
            table.addUnderline ("ALBNUM", "ALBFECHA");
         if (taxRow != null)
            table.addUnderline ("IVA", "RECIMP");
      }
   }

   private void collectDeliveryNotes()
   {
      List items = invoiceNode.getChildren ("Items","InvoiceLine");
      if (items == null)
         return;
      // LinkedHashMap keeps first-seen order and one row per note number. A repeated number keeps
      // its first position but takes the last date seen. The same map is handed to the owner as
      // cacheMap.
      Map<String,XDate> map = owner.cacheMap = new LinkedHashMap<String,XDate>();
      Iterator iterator = items.iterator();
      while (iterator.hasNext()) // líneas de artículos
      {
         XmlNode itemNode = (XmlNode)iterator.next();
         // Only the first DeliveryNote under each line's references is read, and notes without a
         // number are skipped.
         XmlNode note = itemNode.getChild ("DeliveryNotesReferences","DeliveryNote");
         if (note != null)
         {
            String code = note.getText ("DeliveryNoteNumber");
            XDate date = owner.getDate (note, "DeliveryNoteDate");
            if (code != null)
               map.put (code, date);
         }
      }
      for (Map.Entry<String,XDate> mapEntry : map.entrySet())
      {
         XArray row = new XArray (2);
         row.add (mapEntry.getKey());
         row.add (mapEntry.getValue());
         deliveryRows.enqueue (row);
      }
   }

   private void collectTaxes()
   { // campos de 'TaxesOutputs' y 'TaxesWithheld'
      // Output taxes are enqueued before withheld taxes, so they print first in the tax half of
      // the table.
      collectTaxRows ("TaxesOutputs", "Tax"); // impuestos a añadir
      collectTaxRows ("TaxesWithheld", "Tax"); // impuestos a retener
   }

   private void collectTaxRows (String... keys)
   {
      List taxes = invoiceNode.getChildren (keys);
      if (taxes == null)
         return;
      Iterator iterator = taxes.iterator();
      while (iterator.hasNext())
      {
         XmlNode taxNode = (XmlNode)iterator.next();
         // The six entries are tax name, taxable base, rate, tax amount, surcharge rate and
         // surcharge amount, matching the column order in addDeliveryNotes.
         XArray row = new XArray (6);
         row.add (taxTypeName (taxNode, "TaxTypeCode")); // tipo del impuesto
         row.add (owner.getAmount (taxNode, "TaxableBase","TotalAmount")); // base imponible
         row.add (owner.getAmount (taxNode, "TaxRate")); // tipo de gravamen del impuesto
         row.add (owner.getAmount (taxNode, "TaxAmount","TotalAmount")); // cuota del impuesto
         row.add (owner.getAmount (taxNode, "EquivalenceSurcharge")); // tipo de gravamen del RE
         row.add (owner.getAmount (taxNode, "EquivalenceSurchargeAmount","TotalAmount")); // importe a pagar por RE
         taxRows.enqueue (row);
      }
   }

   private void addItems (TableLayout table)
   {
      // Same under-4 threshold and fresh-page handling as the other sections.
      if (table.getAvailableHeight() < 4 || itemRows.isEmpty())
         return;
      if (table.getAvailableHeight() < layout.getAvailableHeight()) // página nueva
         table.updateLayout(); // para dar formato a la etiqueta "Descripción" y similares
      table.layoutGroupDefault (itemFields);
      while (table.getAvailableHeight() > 0 && !itemRows.isEmpty())
      {
         XArray row = (XArray)itemRows.removeFirst();
         // Continuation rows, which carry description overflow, additional information and special
         // taxable event text, print in the wide OBSERV column.
         if (row.size() == 1)
            table.setValue ("OBSERV", row.get (0));
         else
         {
            int count = 0;
            table.setValue ("DESCRIP", row.get (count ++)); // concepto
            table.setValue ("REFERENCIA", row.get (count ++));
            table.setValue ("UNIDADES", row.get (count ++));
            table.setValue ("PRECIO", row.get (count ++));
            table.setValue ("DESCUENTO", row.get (count ++));
            table.setValue ("TOTAL", row.get (count ++));
            table.setValue ("TIPOIVA", row.get (count ++));
            assert row.size() == count;
         }
         // Keeps an item's continuation lines attached before its underline is drawn.
         if (!itemRows.isEmpty() && ((XArray)itemRows.getFirst()).size() == 1)
            table.updateLayout();
         else
            table.underlineKeys();
      }
   }

   private void collectItems (TableLayout table)
   {
      List items = invoiceNode.getChildren ("Items", "InvoiceLine");
      if (items == null)
         return;
      Iterator iterator = items.iterator();
      while (iterator.hasNext()) // líneas de artículos
      {
         XmlNode itemNode = (XmlNode)iterator.next();
         LinkedList descLines = itemDescriptionLines (table, itemNode); // recibe varias líneas
         String refString = itemNode.getText ("ReceiverTransactionReference");
         BigDecimal amountTotal = owner.getAmount (itemNode, "TotalCost");
         BigDecimal amountGross = owner.getAmount (itemNode, "GrossAmount");
         BigDecimal amountPercent = null; // porcentaje de descuento
         BigDecimal taxRate = owner.getAmount (itemNode, "TaxesOutputs","Tax","TaxRate");
         // The discount percent is derived only when TotalCost is non-zero and differs from
         // GrossAmount: 100 - 100 * gross / total, rounded to 2 decimals half-up. For example,
         // total 200 and gross 150 give 15000 / 200 = 75.00, so 25.00 %. Otherwise the cell stays
         // blank.
         if (amountTotal.signum() != 0 && amountTotal.compareTo (amountGross) != 0)
         { // descuento de la línea
            amountPercent = DecimalConstants.HUNDRED.subtract (DecimalConstants.HUNDRED.multiply
               (amountGross).divide (amountTotal, 2, RoundingMode.HALF_UP));
         }
         // Seven entries in the order addItems reads them: description, reference, quantity, unit
         // price, discount %, gross amount and tax rate.
         XArray row = new XArray (6);
         row.add (descLines.removeFirst()); // descripción
         row.add (refString);
         row.add (owner.getAmount (itemNode, "Quantity")); // número de artículos
         row.add (owner.getAmount (itemNode, "UnitPriceWithoutTax")); // precio (sin descuentos)
         row.add (amountPercent); // porcentaje de descuento
         row.add (amountGross); // base imponible
         row.add (taxRate); // tipo de gravamen del IVA
         itemRows.enqueue (row);
         while (!descLines.isEmpty())
         {
            row = new XArray (1); // línea de observaciones
            row.add (descLines.removeFirst());
            itemRows.enqueue (row);
         }
      }
      // Non-zero financial expenses from InvoiceTotals become one extra item row after all lines;
      // its amount sits in the TOTAL column and the other item columns are blank.
      BigDecimal amount = owner.getAmount (invoiceNode, "InvoiceTotals", "TotalFinancialExpenses");
      if (amount != null && amount.signum() != 0) // hay un apunte a añadir
      {
         XArray row = new XArray (6);
         row.add ("Gastos financieros");
         for (int count=0; count<4; count++) // deja en blanco las cuatro columnas siguientes
            row.add (null);
         row.add (amount); // base imponible
         row.add (null);
         itemRows.enqueue (row);
      }
   }

   private LinkedList itemDescriptionLines (TableLayout table, XmlNode itemNode)
   {
      String string = itemNode.getText ("ItemDescription");
      // The description is first split at the narrow DESCRIP width.
      LinkedList lines = table.getColumnValues ("DESCRIP", string);
      String first = (String)lines.getFirst();
      // If the first line does not hold the whole text, the rest is normalized and re-split at the
      // wider OBSERV width. Only the first line stays in the description column, and the overflow
      // uses the full observation width.
      if (first.length() < string.length())
      {
         string = TextUtil.normalize (string.substring (first.length()));
         lines.clear();
         lines.add (first);
         lines.addAll (table.getColumnValues ("OBSERV", string));
      }
      lines.addAll (table.getColumnValues ("OBSERV",
         itemNode.getText ("AdditionalLineItemInformation")));
      XmlNode childNode = itemNode.getChild ("SpecialTaxableEvent");
      if (childNode != null)
      {
         string = childNode.getText ("SpecialTaxableEventCode");
         // Only codes "01" and "02" add a fixed sentence; any other code adds none, but the event
         // reason is still appended.
         if ("01".equals (string))
            lines.add ("Operación sujeta y exenta.");
         else
         if ("02".equals (string))
            lines.add ("Operación no sujeta.");
         lines.addAll (table.getColumnValues ("OBSERV",
            itemNode.getText ("SpecialTaxableEventReason")));
      }
      return (lines);
   }

   private void addDiscounts (TableLayout table)
   {
      if (table.getAvailableHeight() < 4 || discountRows.isEmpty())
         return;
      if (table.getAvailableHeight() < layout.getAvailableHeight()) // página nueva
         table.updateLayout(); // para dar formato a la etiqueta "Descuentos generales"
      // Lays out only the description, "% Dto" and TOTAL positions; the rule spans from the
      // description to the last item column.
      table.layoutGroup (discountFields, false);
      table.addRuleAcross ("DTOCOM", "TIPOIVA");
      while (table.getAvailableHeight() > 0 && !discountRows.isEmpty())
      {
         XArray row = (XArray)discountRows.removeFirst();
         // One-entry rows are continuation lines of a long discount reason and print in DTOCOM.
         if (row.size() == 1)
            table.setValue ("DTOCOM", row.get (0));
         else
         {
            int count = 0;
            table.setValue ("DTOCOM", row.get (count++)); // descripción
            table.setValue ("DESCUENTO", row.get (count++)); // % de descuento
            table.setValue ("TOTAL", row.get (count++)); // base imponible
            assert row.size() == count;
         }
         if (!discountRows.isEmpty() && ((XArray)discountRows.getFirst()).size() == 1)
            table.updateLayout();
         else
            table.underlineKeys();
      }
   }

   private void collectGeneralDiscounts (TableLayout table)
   {
      List items = invoiceNode.getChildren ("InvoiceTotals", "GeneralDiscounts", "Discount");
      if (items == null)
         return;
      Iterator iterator = items.iterator();
      while (iterator.hasNext())
      {
         XmlNode scount = (XmlNode)iterator.next();
         // The reason is split at the DESCRIP width. The first line goes in the discount row, and
         // each remaining line becomes a one-entry row after it.
         LinkedList lines = table.getColumnValues // descripción
            ("DESCRIP", scount.getText ("DiscountReason"));
         // Three entries: description, rate and amount, read back in that order by addDiscounts.
         XArray row = new XArray();
         row.add (lines.removeFirst()); // descripción
         row.add (owner.getAmount (scount, "DiscountRate")); // porcentaje de descuento
         row.add (owner.getAmount (scount, "DiscountAmount")); // base imponible
         discountRows.enqueue (row);
         while (!lines.isEmpty())
         {
            row = new XArray(); // línea de observaciones
            row.add (lines.removeFirst());
            discountRows.enqueue (row);
         }
      }
   }

   private void collectLegalLiterals (TableLayout table)
   {
      List items = new java.util.ArrayList();
      for (XmlNode reference : invoiceNode.getNodes ("LegalLiterals","LegalReference"))
         items.add (reference.getValue());
      if (items.isEmpty())
         return;
      char initial;
      StringBuilder builder = new StringBuilder();
      Iterator iterator = items.iterator();
      // Joins the literals into one text. A literal starting with a lowercase letter is joined
      // with a space, as a continuation of the previous one, and any other start gives a new line.
      // For example, "según la" followed by "ley 37" joins with a space, while one followed by
      // "Artículo 20" starts a new line.
      while (iterator.hasNext())
      {
         String string = TextUtil.normalize ((String)iterator.next());
         initial = string.charAt (0); // primer carácter de la descripción
         if (builder.length() > 0) // separador
            if (Character.isLetter (initial) && Character.isLowerCase (initial))
               builder.append (' '); // un espacio
            else
               builder.append ('\n'); // salto de línea
         builder.append (string);
      }
      legalLines = table.getColumnValues ("OBSERV", builder.toString());
   }

   private void collectAdditionalInfo (TableLayout table)
   {
      // Splits the additional-information text into OBSERV lines for addAdditionalInfo.
      additionalLines = table.getColumnValues ("OBSERV",
         invoiceNode.getText ("AdditionalData", "InvoiceAdditionalInformation"));
   }

   private void equalizeFieldHeights (TableLayout table, String... names)
   { // les dona el tamaño del mayor
      // Finds the largest line count among the named columns and sets every column's offset to it,
      // so all start their next value on the same row. For example, counts 3, 5, 2 and 4 set all
      // four to 5.
      int height = 0;
      for (String name : names)
      {
         int number = table.getColumnCount (name);
         if (height < number)
            height = number;
      }
      for (String name : names)
         table.setColumnOffset (name, height); // fuerza una altura mínima
   }

   private void addAllLines (TableLayout table, String columnName, String string)
   {
      // Sets each line of the split text in turn, so a long value fills several rows of the
      // column.
      for (String line : (LinkedList<String>)table.getColumnValues (columnName, string))
         table.setValue (columnName, line);
   }

   private String taxTypeName (XmlNode node, String... keys)
   {
      String codeString = node.getText (keys);
      // A missing code gives null, which leaves the cell blank; an unknown code gives "?".
      if (codeString == null)
         return (null);
      switch (codeString)
      {
         case "01": return ("IVA"); // impuesto al valor añadido
         case "02": return ("IPSI"); // impuesto producción, servicios e importación (Ceuta, Melilla)
         case "03": return ("IGIC"); // impuesto general indirecto canario
         case "04": return ("IRPF"); // impuesto sobre la renta de las personas físicas
         case "05": return ("Otro");
         case "06": return ("ITPAJD"); // impuesto transmisiones patrimoniales y actos jurídicos
         case "07": return ("IE"); // impuesto especial
         case "08": return ("RA");
         case "09": return ("IGTECM");
         case "10": return ("IECDPCAC");
         case "11": return ("IIIMAB");
         case "12": return ("ICIO"); // impuesto sobre construcciones, instalaciones y obras
         case "13": return ("IMVDN");
         case "14": return ("IMSN");
         case "15": return ("IMGSN");
         case "16": return ("IMPN");
         case "17": return ("REIVA"); // recargo de equivalencia, IVA
         case "18": return ("REIGIC"); // recargo de equivalencia, IGIC (Canarias)
         case "19": return ("REIPSI"); // recargo de equivalencia, IPSI (Ceuta, Melilla)
         case "20": return ("IPS"); // impuesto sobre las primas de seguro
         case "21": return ("RLEA");
         case "22": return ("IVPEE"); // impuesto sobre el valor de la producción de la energía eléctrica
         case "23": return ("IPCNGRR");
         case "24": return ("IACNGRR");
         case "25": return ("IDEC");
         case "26": return ("ITCAC");
         case "27": return ("IGFEI");
         case "28": return ("IRNR"); // impuesto sobre la renta de los no residentes
         case "29": return ("IS"); // impuesto sobre sociedades
         default: return ("?");
      }
   }

   private String paymentMeansName (XmlNode node, String... keys)
   {
      String codeString = node.getText (keys);
      // Codes "02" and "04" are also the ones collectInstallments uses to look up a debit or
      // credit account; an unknown code prints as "?".
      if (codeString == null)
         return (null);
      switch (codeString)
      {
         case "01": return ("Al contado");
         case "02": return ("Recibo domiciliado");
         case "03": return ("Recibo");
         case "04": return ("Transferencia");
         case "05": return ("Letra aceptada");
         case "06": return ("Crédito documentario");
         case "07": return ("Contrato adjudicación");
         case "08": return ("Letra de cambio");
         case "09": return ("Pagaré a la orden");
         case "10": return ("Pagaré no a la orden");
         case "11": return ("Cheque");
         case "12": return ("Reposición");
         case "13": return ("Especiales");
         case "14": return ("Compensación");
         case "15": return ("Giro postal");
         case "16": return ("Cheque conformado");
         case "17": return ("Cheque bancario");
         case "18": return ("Contra reembolso");
         case "19": return ("Mediante tarjeta");
         default: return ("?");
      }
   }

   /**
    * Viewer that supplies date and amount conversion and receives the per-invoice totalsByRate and
    * cacheMap maps built here.
    */
   final FacturaeViewer owner;
}
