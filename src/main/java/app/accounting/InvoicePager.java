package app.accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * Genera las 'n' páginas de una factura.
 */

class InvoicePager extends PageSource
{private XArray lines = new XArray(); // Líneas del detalle de la factura.
 private XArray notes = new XArray(); // Líneas de las observaciones.

 private TableLayout tableRow; // Estructura del layout.
 private int startPage2; // Número de la copia en curso.
 private int lineIndex; // Siguiente línea del detalle a imprimir.
 private int noteIndex; // Siguiente línea de observaciones a imprimir.
 private int pageIndex;
 private int totalPages; // Total de páginas del documento.

 /*
  * Constructor.
  */

 public InvoicePager (VatInvoiceData invoice, Rectangle pageBounds,
                      Connection conn) throws SQLException
 { super(pageBounds);
   this.invoice = invoice;
   // The procedure returns the header in its first row and the detail and due-date rows after it.
   try (PreparedStatement ps = conn.prepareStatement(
                               "CALL INF_IVAREP_FACTURAS (?,?,?,?,?,?,?)"))
   { int n = 1;
     ps.setObject(n++,invoice.year);
     ps.setObject(n++,invoice.series);
     ps.setObject(n++,invoice.number);
     ps.setObject(n++,invoice.regime);
     ps.setObject(n++,invoice.customerCode);
     ps.setObject(n++,invoice.paymentMethod);
     ps.setObject(n++,invoice.printCopies);
     ResultSet rs = ps.executeQuery();
     // The first row is consumed here as the header; loadRows reads it before moving on with
     // rs.next().
     rs.next();
     // The layout must be stored before loadRows, which uses the table of the layout to wrap the
     // text.
     invoice.pageLayout = new InvoiceLayout(invoice,rs);
     loadRows(rs);
     addHeaders();
     countPages();
   }
 }

 /*
  * Migra datos de la consulta para mostrarlos en el informe.
  */

 private void loadRows (ResultSet rs) throws SQLException
 { invoice.legalName = rs.getString("NOMBREF");
   invoice.tradeName = rs.getString("NOMBREC");
   invoice.address = rs.getString("DOMICILIO");
   invoice.address2 = rs.getString("DOMICILIO2");
   invoice.postalCode = rs.getString("CPOSTAL");
   invoice.city = rs.getString("POBLACION");
   invoice.province = rs.getString("PROVINCIA");
   invoice.country = rs.getString("PAIS");
   invoice.taxId = rs.getString("DNICIF");
   invoice.currency = rs.getString("MONEDA");
   invoice.paymentTerms = rs.getString("FORMAPAGO");
   invoice.paymentNotes = rs.getString("FPOBSERV");
   invoice.bank = rs.getString("BANCO");
   invoice.rectifiedInvoice = rs.getString("RECTIFD");
   while (rs.next())
   { Object date = rs.getObject("FECHAVEN");
     Object units = rs.getObject("UNIDADES");
     Object price = rs.getObject("PRECIO");
     Object amount = rs.getObject("IMPORTE");
     Object reference = rs.getObject("REFERENCIA");
     Object vat = rs.getObject("IVAPOR");
     // Rows with a due date are kept in invoice.rows and printed with the totals, not as detail.
     if (date == null) // Las fechas se guardan en un objeto aparte (date).
     { LinkedList<String> txtRows = invoice.pageLayout.bodyBand
                                           .findRange("TEXTO",rs.getString("DESCRIP"));
       // A multi-line description starts after a separator unless the previous entry is already
       // one.
       if (txtRows.size() > 1 && !lines.isEmpty())
       { Object last = lines.get(lines.size()-1);
         if (last != null) lines.add(null);
       }
       for (String text : txtRows)
       { DataRow row = invoice.columnFlags.copy();
         row.setValueByName("TEXTO",text);
         row.setValueByName("UNIDADES",units);
         row.setValueByName("PRECIO",price);
         row.setValueByName("IMPORTE",amount);
         row.setValueByName("REFERENCIA",reference);
         row.setValueByName("IVAPOR",vat);
         lines.add(row);
         // VAT, reference and amount appear only on the first wrapped line; units and price
         // repeat.
         vat = reference = amount = null;
       }
       // A separator after a multi-line description keeps it apart from the next item.
       if (txtRows.size() > 1)
         lines.add(null);
     }
     else // {Fila de vencimiento}
     { DataRow row = invoice.columnFlags.copy();
       row.setValueByName("FECHA",date);
       row.setValueByName("IMPORTE",amount);
       invoice.rows.add(row);
     }
   }
 }

 /*
  * Prepara las líneas de rectificación, observaciones y totales.
  */

 private void addHeaders()
 { addLabeledLine(invoice.pageLayout.rectifDate,invoice.rectifiedInvoice);
   addLabeledLine(invoice.pageLayout.rectifMonth,invoice.rectifMonth);
   // Remarks may start a new block when the page is full; a labeled value does not.
   addTextLines(invoice.remarks,true);
   addNotes(invoice.pageLayout.observ);
   addNotes(invoice.paymentNotes);
   addTotals();
 }

 /*
  * Añade un valor precedido de su etiqueta en negrita.
  * @param label Etiqueta respectiva del identificador.
  * @param value Contenido a renderizar con su respectiva (label).
  */

 private void addLabeledLine (String label, String value)
 { if (value != null && value.length() > 0)
   { DataRow row = invoice.columnFlags.copy();
     row.setValueByName("NEGRITA",label + ":");
     lines.add(row);
     addTextLines(value,false);
   }
 }

 /*
  * Añade el texto dividido en líneas al detalle.
  * @param text Contenido a renderizar.
  * @param fitFirst Indica si se añade una línea de separación cuando procede.
  */

 private void addTextLines (String text, boolean fitFirst)
 { if (text == null)
     return;
   if (fitFirst && ReportJob.isPageFull(lines,invoice.pageLayout.bodyBand))
     lines.add(null);
   // rowCount is taken as the number of lines per page, so lines.size() % rowCount being 0 means
   // the line would start a page.
   int rowCount = invoice.pageLayout.bodyBand.getTotalWidth();
   for (String line : (LinkedList<String>) invoice.pageLayout.bodyBand.findRange("TEXTO",text))
   { // No empezar un bloque con una línea vacía.
     // Blank lines that would fall at the top of a page are skipped.
     if (line.length() == 0 && lines.size() % rowCount <= 0)
       continue;
     else lines.add(line); }
 }

 /*
  * Añade las líneas de una nota a las observaciones.
  * @param note Contenido del comentario.
  */

 private void addNotes (String note)
 { if (note != null)
     notes.addAll(ReportJob.getFormatList(invoice.pageLayout.bodyBand,note));
 }

 /*
  * Añade los datos numericos de la factura como los totales.
  */

 private void addTotals()
 { XArray lineArray = new XArray();
   if (!invoice.rows.isEmpty())
   { for (DataRow row : (ArrayList<DataRow>) invoice.rows)
       lineArray.add(row);
     // A separator divides the due-date rows from the totals that follow.
     lineArray.add(null);
   }
   BigDecimal base = invoice.exemptBase.add(invoice.vatBase1)
                     .add(invoice.vatBase2).add(invoice.vatBase3).add(invoice.vatBase4)
                     .add(invoice.advancePayment);
   // With a zero base no rates are worked out, which also avoids dividing by zero.
   if (base.signum() != 0)
   { addTotalLine(lineArray,invoice.pageLayout.gross,base);
     // Discount percent is the advance over the base: 50 over 1000 gives 5.00.
     BigDecimal discountRate = invoice.advancePayment.multiply(DecimalConstants.HUNDRED)
                               .divide(base,2,RoundingMode.HALF_UP);
     addRateLine(lineArray,invoice.pageLayout.vatFormat,
                 invoice.pageLayout.discount,discountRate,
                 invoice.advancePayment.negate());
     // The expenses percent is taken on the base after the advance is removed: 30 over 950 gives
     // 3.16.
     base = base.subtract(invoice.advancePayment);
     BigDecimal expensesRate = invoice.expenseCharges.multiply(DecimalConstants.HUNDRED)
                              .divide(base,2,RoundingMode.HALF_UP);
     addRateLine(lineArray,invoice.pageLayout.vatFormat,
                 invoice.pageLayout.expenses,expensesRate,
                 invoice.expenseCharges);
   }
   // Añadir los totales al final del detalle.
   ReportJob.padRows(lines,lineArray,notes,invoice.pageLayout.bodyBand,110);
 }

 /*
  * Inicializa registros que contienen los totales.
  * @param array Array donde se guardan los datos.
  * @param label Texto a mostrar en el registro.
  * @param amt Monto del registro.
  */

 private void addTotalLine (XArray array, String label, BigDecimal amt)
 { if (amt.signum() != 0)
   { DataRow row = invoice.columnFlags.copy();
     array.add(row);
     row.setValueByName("TITULO",label + ":");
     row.setValueByName("IMPORTE", amt); }
 }

 /*
  * Añade una línea con el porcentaje y el importe.
  * @param array Array donde se guardan los totales.
  * @param format Formato del porcentaje.
  * @param label Texto de la línea.
  * @param rate Porcentaje aplicado.
  * @param amt Importe de la línea.
  */

 private void addRateLine (XArray array, DecimalFormatter format,
                           String label, BigDecimal rate, BigDecimal amt)
 { if (rate.signum() != 0 || amt.signum() != 0)
     addTotalLine(array,label + "  " + format.format(rate) + " %",amt);
 }

 /*
  * Calcula el total de páginas de la factura.
  */

 private void countPages()
 { totalPages = ReportJob.countRows(lines,notes,invoice.pageLayout.bodyBand,110); }

 /*
  * Muestra la cabecera correspondiente al nombre de cliente.
  * @param page Objeto que contiene las paginas de la factura.
  */

 private void addAddress (InsetBox page)
 { TextBlock text = invoice.pageLayout.pageStyle.createText();
   String content;
   if ((content = invoice.legalName) != null) text.append((Object) content);
   if ((content = invoice.tradeName) != null) text.append((Object) content);
   if ((content = invoice.address) != null) text.append((Object) content);
   if ((content = invoice.address2) != null) text.append((Object) content);
   StringBuilder postRow = new StringBuilder();
   // Postal code and city share one line, with two spaces between them.
   if ((content = invoice.postalCode) != null) postRow.append(content + "  ");
   if ((content = invoice.city) != null) postRow.append(content);
   if (postRow.length() > 0) text.append((Object) postRow.toString());
   if ((content = invoice.province) != null) text.append((Object) content);
   if ((content = invoice.country) != null) text.append((Object) content);

   // Código de cliente.
   TextBlock codeFields = invoice.pageLayout.pageStyle.createText();
   codeFields.setAlignment(HAlign.RIGHT,VerticalAlign.BOTTOM);
   codeFields.append((Object) ("C\u00f3d: " + invoice.customerCode));

   page.addChild(text);
   page.addChild(codeFields);
 }

 /*
  * Muestra la cabecera indicando (número,fecha,página,N.I.F).
  * @param page Objeto que contiene las paginas de la factura.
  */

 private void addInvoiceRef (InsetBox page)
 { TableLayout frame = invoice.pageLayout.headerBand.copyModel();
   frame.setValue("FACTURA",(Object) (invoice.year + "-" + invoice.series + "."
                   + invoice.number));
   frame.setValue("FECHA",invoice.regDate);
   // Shown as "page / total", for example "2  /  3"; pageIndex restarts at 1 for each copy.
   frame.setValue("PAGINA",(Object) (pageIndex + "  /  " + totalPages));
   frame.setValueIfPresent("DNICIF",(Object) invoice.taxId);
   page.addChild(frame);
 }

 /*
  * Renderiza la tabla de detalle de la factura.
  * @param page Objeto que contiene las paginas de la factura.
  */

 private void addTable (InsetBox page)
 { tableRow = invoice.pageLayout.bodyBand.copyModel();
   page.addChild(tableRow);
   fillTableRows();
   countRows();
 }

 /*
  * Añade las observaciones pendientes en el espacio libre de la tabla.
  */

 private void countRows()
 { noteIndex = ReportJob.fillRemaining(lines,lineIndex,notes,noteIndex,tableRow); }

 /*
  * Rellena la tabla con las líneas del detalle que caben en la página.
  */

 private void fillTableRows()
 { Rectangle bounds = tableRow.getBounds("TEXTO");
   // TITULO and NEGRITA share the bounds of TEXTO and differ only in font and alignment.
   tableRow.addColumn("TITULO",FontStyle.PLAIN,bounds.x,bounds.width,HAlign.RIGHT);
   tableRow.addColumn("NEGRITA",FontStyle.BOLD,bounds.x,bounds.width,HAlign.LEFT);
   tableRow.addColumn("VENCIMIENTO",FontStyle.PLAIN,-1,HAlign.RIGHT);
   tableRow.addColumn("XVENCIMIENTO",FontStyle.PLAIN,invoice.pageLayout.amountFormat);
   tableRow.fitToBounds(bounds);
   
   // Stops at the end of the lines or when the page has no height left; lineIndex carries over to
   // the next page.
   while (lineIndex < lines.size() && tableRow.getAvailableHeight() > 0)
   { Object obj = lines.get(lineIndex++);
     DataRow lineRow = (obj instanceof DataRow) ? (DataRow)obj : null;
     // Plain strings and null separators go in as text-only lines.
     if (lineRow == null)
     { tableRow.setValue("TEXTO",(Object)(String)obj);
       tableRow.updateLayout();
     }
     else if (!lineRow.isNullByName("TEXTO"))
     { tableRow.setValue("TEXTO",lineRow.getValueByName("TEXTO"));
       tableRow.setValue("IMPORTE",lineRow.getValueByName("IMPORTE"));
       if (invoice.pageLayout.showReference)
         tableRow.setValue("REFERENCIA",lineRow.getValueByName("REFERENCIA"));
       if (invoice.pageLayout.showUnits)
         tableRow.setValue("UNIDADES",lineRow.getValueByName("UNIDADES"));
       if (invoice.pageLayout.showPrice)
         tableRow.setValue("PRECIO",lineRow.getValueByName("PRECIO"));
       if (invoice.pageLayout.showVat)
         tableRow.setValue("IVAPOR",lineRow.getValueByName("IVAPOR"));
       // Lines without an amount are continuation lines and are not underlined.
       if (lineRow.isNullByName("IMPORTE"))
         tableRow.updateLayout();
       else tableRow.underlineKeys();
     }
     else if (!lineRow.isNullByName("NEGRITA"))
     { tableRow.setValue("NEGRITA",lineRow.getValueByName("NEGRITA"));
       tableRow.updateLayout();
     }
     else if (!lineRow.isNullByName("FECHA"))
     { String content = invoice.pageLayout.dueDate + "  " +
                        invoice.pageLayout.dateFormat.format(lineRow.getValueByName("FECHA")) + ":  ";
       tableRow.setValue("VENCIMIENTO",(Object) content);
       tableRow.setValue("XVENCIMIENTO",lineRow.getValueByName("IMPORTE"));
       tableRow.updateAndUnderline("XVENCIMIENTO","XVENCIMIENTO");
     }
     else
     { tableRow.setValue("TITULO",lineRow.getValueByName("TITULO"));
       tableRow.setValue("IMPORTE",lineRow.getValueByName("IMPORTE"));
       if (invoice.pageLayout.showUnits)
         tableRow.updateAndUnderline("UNIDADES","UNIDADES");
       if (invoice.pageLayout.showPrice)
         tableRow.updateAndUnderline("PRECIO","PRECIO");
       tableRow.updateAndUnderline("IMPORTE","IMPORTE");
     }
   }
 }

 /*
  * Muestra el I.V.A y la base imponible.
  * @param page Objeto que contiene las paginas de la factura.
  */

 private void addSummary (InsetBox page)
 { // Resumen de la facturación.
   TableLayout table = invoice.pageLayout.totalsBand.copyModel();
   // Exempt base and expenses are shown together in a row with no rate.
   addVatRow(table,invoice.exemptBase.add(invoice.expenseCharges),null,null,null,null);
   addVatRow(table,invoice.vatBase1,invoice.vatRate1,invoice.vatAmount1,
                   invoice.surchargeRate1,invoice.surchargeAmount1);
   addVatRow(table,invoice.vatBase2,invoice.vatRate2,invoice.vatAmount2,
                   invoice.surchargeRate2,invoice.surchargeAmount2);
   addVatRow(table,invoice.vatBase3,invoice.vatRate3,invoice.vatAmount3,
                   invoice.surchargeRate3,invoice.surchargeAmount3);
   addVatRow(table,invoice.vatBase4,invoice.vatRate4,invoice.vatAmount4,
                   invoice.surchargeRate4,invoice.surchargeAmount4);
   page.addChild(table);

   // Total final de la factura.
   if (invoice.withholdingAmount.signum() == 0)
   { page.addChild(invoice.pageLayout.totalSection);
     String content = invoice.pageLayout.amountFormat.format(invoice.totalAmount) + "  " +
                      invoice.currency;
     page.addChild(new Label(invoice.pageLayout.totalRect," " + content + " ",FontStyle.TOTAL));
   }
   else
   { page.addChild(invoice.pageLayout.totalsSection);

     // Resumen de la base de irpf.
     TableLayout irpfTable = invoice.pageLayout.retentionBaseBand.copyModel();
     irpfTable.setValue("RETBASE",invoice.withholdingBase);
     page.addChild(irpfTable);

     // Resumen de la cuota de irpf.
     irpfTable = invoice.pageLayout.retentionVatBand.copyModel();
     irpfTable.setValue("RETPOR",invoice.withholdingRate);
     page.addChild(irpfTable);

     // Resumen del importe del irpf.
     irpfTable = invoice.pageLayout.retentionTaxBand.copyModel();
     irpfTable.setValue("RETIMP",invoice.withholdingAmount);
     page.addChild(irpfTable);

     // Total y líquido a pagar.
     BigDecimal total = invoice.totalAmount.subtract(invoice.withholdingAmount);
     String content1 = invoice.pageLayout.amountFormat.format(invoice.totalAmount) + " " +
                       invoice.currency;
     String content2 = invoice.pageLayout.amountFormat.format(total) + " " +
                       invoice.currency;
     page.addChild(new Label(invoice.pageLayout.sumRect1," " + content1 + " ",FontStyle.BOLD));
     page.addChild(new Label(invoice.pageLayout.sumRect2," " + content2 + " ",FontStyle.BOLD));
   }
 }

 /*
  * Muestra el I.V.A aplicado así como su respectiva base imponible.
  * @param tableLayout Formato de la factura.
  * @param base Importe sobre el que se ha aplicado el I.V.A.
  * @param vatRate Constante numerica aplicada para calcular el I.V.A.
  * @param vatAmount Importe correspondiente al IVA.
  * @param surchargeRate Constante numerica aplicada para calcular el (R).E.
  * @param surchargeAmount Importe correspondiente al (R).E.
  */

 private void addVatRow (TableLayout tableLayout,
                         BigDecimal base,BigDecimal vatRate,
                         BigDecimal vatAmount,BigDecimal surchargeRate,
                         BigDecimal surchargeAmount)
 { if (base.signum() != 0)
   { tableLayout.setValue("BASE",base);
     tableLayout.setValue("IVAPOR",vatRate);
     tableLayout.setValue("IVAIMP",vatAmount);
     // The surcharge columns are left blank when there is no surcharge amount.
     if (surchargeAmount != null && surchargeAmount.signum() != 0)
     { tableLayout.setValue("RECPOR",surchargeRate);
       tableLayout.setValue("RECIMP",surchargeAmount); }
     tableLayout.updateLayout(); }
 }

 /*
  * Muestra la forma de pago.
  * @param page Objeto que contiene las paginas de la factura.
  */

 private void addPayment (InsetBox page)
 { TableLayout table = invoice.pageLayout.paymentBand.copyModel();
   page.addChild(table);
   StringBuilder daysRow = new StringBuilder();
   if (invoice.paymentDays1 != null)
     daysRow.append(invoice.paymentDays1);
   if (invoice.paymentDays2 != null)
   { if (daysRow.length() > 0)
       daysRow.append(", ");
     daysRow.append(invoice.paymentDays2); }
   table.setValueIfPresent("FORMAPAGO",(Object) invoice.paymentTerms);
   if (daysRow.length() > 0)
     table.setValueIfPresent("DFPAGO",(Object) daysRow.toString());
   if (invoice.bank != null)
     table.setValueIfPresent("BANCO",(Object) invoice.bank);
 }

 @Override
 public InsetBox pageAt (int i)
 { if (!hasMorePages())
     return null;
   // Prints a real page while lines remain, when there is no duplex page, or on odd indices; on
   // even indices after the end the blank duplex back page is used.
   if (hasPendingLines() || invoice.pageLayout.duplexPage == null || (i % 2) != 0)
   { advancePage(i);
     InsetBox page = invoice.pageLayout.createDuplexPage();
     addAddress(page);
     addInvoiceRef(page);
     addTable(page);
     // The footer, summary and payment go only on the last page of each copy.
     if (!hasPendingLines())
     { page.addChild(invoice.pageLayout.footerSection);
       addSummary(page);
       addPayment(page);
     }
     if (invoice.duplicate)
       ReportJob.drawHeader(tableRow,"FACTURA NULA");
	 // Pages from the second copy onward get the copy footer.
	 if(this.startPage2>0 && i >= this.startPage2)
	   ReportJob.drawFooter(tableRow,110,invoice.pageLayout.copies);
     return page;
   }
   return reusePage(i); }

 private boolean hasMorePages()
 { return hasPendingLines() || hasPendingPages(); }

 private boolean hasPendingLines()
 { return lineIndex < lines.size() || noteIndex < notes.size() ||
          (!ReportJob.hasRoom(tableRow,110)); }

 private boolean hasPendingPages()
 { return startPage2 < invoice.startPage; }

 private void advancePage (int i)
 { if (hasPendingLines()) pageIndex++;
   else if (hasPendingPages())
        { lineIndex = noteIndex = 0; pageIndex = 1; startPage2++; }
        else throw new AssertionError();
   // Stores the index of the first page of the second copy, only once.
   if (this.startPage2 > 0 && invoice.pageLimit == Integer.MAX_VALUE)
     invoice.pageLimit = i;
 }

 private InsetBox reusePage (int i)
 { invoice.pager.add(i);
   return invoice.pageLayout.duplexPage; }

  final VatInvoiceData invoice;
}
