package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Almacena los atributos de las variables fijas de cada página de la report.
 */

class InvoiceLayout
{ /*
   * Constructor.
   * @param invoice factura emitida
   * @param rs objeto que almacena el resultado de una consulta select.
   */

  InvoiceLayout (VatInvoiceData invoice,ResultSet rs) throws SQLException
  { this.invoice = invoice;
    // Builds every band from the current row first, so the duplex page created next reads the page
    // size and margins that buildBodyFrame has just set.
    buildLayout(rs);
    readDuplex(rs);
  }
  
 /*
  * Determina los atributos de cada página de la report.
  * @param rs objeto que almacena el resultado de una consulta select.
  */

  private void buildLayout(ResultSet rs) throws SQLException
  { // Establecer atributos de la factura.
    // Must run before the bands are built, because the number formats and the remarks font it
    // reads are used by readFlags and later steps.
    readHeader(rs);

    // Establecer el estilo del recuadro de datos del cliente.
    setupPageStyle();

    // Generar la tabla con los datos de la factura.
    buildHeaderBand(rs);

    // Mostrar lo campos seleccionados por el usuario.
    readFlags(rs);
    // Runs after readFlags so paymentBand exists when totalPager and footerSection refer to it.
    buildPaymentLayout(rs);
    PageFlow headLayout = new PageFlow(false);

    // Añadir el membrete.
    headLayout.add(buildHeaderInfo(rs), -1);
    headLayout.newLine();

    // Añadir el recuadro de datos del cliente.
    headLayout.add(pageStyle, -1);

    // Referencia de sumas de la columna importe
    FlowElement columnSums = new FlowElement();

    PageFlow pageLayout = buildBodyFrame(rs);
    // Header block fixed at 110 high; the detail table takes whatever remains after the header
    // band and footnotes.
    pageLayout.add(headLayout, 110);
    pageLayout.newLine();

    // Cabecera con los datos de la factura
    pageLayout.add(headerBand, 1 + 2*headerBand.rowHeight());
    pageLayout.newLine();

    // Tabla de detalle
    pageLayout.add(bodyBand, -1);
    addFootnotes(pageLayout,rs);
    pageLayout.layout();

    // Fuente de las observaciones
    ReportJob.setFormat(bodyBand, ReportStyleWindow.applyTitle(observFont));
    // The main section is only built after layout() has placed every child, so the bounds it
    // captures are final.
    mainSection = (Group) pageLayout.build();
    PageFlow totalPager = new PageFlow(false);

    // Forma de pago
    totalPager.add(paymentBand,-7);

    // Resumen del IVA
    totalPager.add(columnSums,-8);

    // The totals pager reuses the detail table's bounds and is flagged true like the page frame,
    // so the totals line up under the table.
    PageFlow summaryPager = new PageFlow(bodyBand.getBounds(), true);
    summaryPager.addGap(-1);
    summaryPager.add(totalPager, 110);
    summaryPager.layout();

    // Pie de página
    footerSection = new Group(pageLayout.getBounds());
    // footerSection must exist before buildTotals, which adds the VAT and withholding tables to it
    // and copies its bounds.
    footerSection.addChild(paymentBand.render());

    // Totales
    buildTotals(rs,columnSums.getBounds());
  }

 /*
  * Crea una instancia de la clase PageFlow que determina el tamaño de la 
  * página de la report.
  * @param rs objeto que almacena el resultado de una consulta select.
  * @return Instancia de la clase PageFlow (tamaño de la página)
  */
 
  private PageFlow buildBodyFrame(ResultSet rs) throws SQLException
  { pageSize = new Dimension(invoice.getPageSize().width, invoice.getPageSize().height);
    // Insets take top, left, bottom, right in that order, so the columns are read in that order
    // too.
    margins = new Insets(PageUnits.toPixels(rs.getInt("F.PAGMARSUP")),        // T
                         PageUnits.toPixels(rs.getInt("F.PAGMARIZQ")),        // L
                         PageUnits.toPixels(rs.getInt("F.PAGMARINF")),        // B
                         PageUnits.toPixels(rs.getInt("F.PAGMARDER")));       // R
    // Usable area is the page less the margins; an A4-sized 595x842 with 30 on each side leaves
    // 535x782.
    Rectangle pageBounds = new Rectangle(pageSize);
    pageBounds.width -= margins.left + margins.right;
    pageBounds.height -= margins.top + margins.bottom;
    return new PageFlow(pageBounds,true);
  } 

 /*
  * Almacena los atributos de la factura en las variables de la clase.
  * @param rs objeto que almacena el resultado de una consulta select.
  */
  
  private void readHeader(ResultSet rs) throws SQLException
  { // Recuperar el contenido de las variables.
    rectifDate = rs.getString("F.RECTIFD");
    rectifMonth = rs.getString("F.RECTIFM");
    gross = rs.getString("F.BRUTO");
    discount = rs.getString("F.DTOPPAG");
    expenses = rs.getString("F.GASTOSF");
    dueDate = rs.getString("F.VENCIMIENTO");

    // Preparar formatos de las fechas.
    dateFormat = readDateFormat(rs, "FFECHAVTO");

    // Preparar formatos de número.
    vatFormat = readNumberFormat(rs,2,-1,false);
    // Six digits with a floating scale serve both units and unit price, so prices can keep more
    // than two decimals.
    unitFormat = readNumberFormat(rs,6,-1,false);
    // VAT amounts get eight digits and base amounts nine, both with two decimals and thousands
    // grouping.
    vatAmountFormat = readNumberFormat(rs,8,2,true);
    amountFormat = readNumberFormat(rs,9,2,true);

    // Preparar formatos aplicables a las observaciones.
    observFont = rs.getString("F.FONTOBSERV");
    observ = rs.getString("F.OBSERV");
    copies = rs.getString("F.COPIA");
    colorOriginal = rs.getBoolean("F.COLORORG");
    colorCopy = rs.getBoolean("F.COLORCOP");
  }

 /*
  * Muestra la imagen/menbrete.
  * @param rs objeto que almacena el resultado de una consulta select.
  * @return Instancia de la clase FlowElement (descriptor del menbrete).
  */
  
  private FlowElement buildHeaderInfo(ResultSet rs) throws SQLException
  { // Recuperar la imagen.
    ImageData headImage = null;
    // The image is optional; with no image the header is built with a null headImage.
    byte[] imageData = (byte[]) rs.getObject("L.IMAGEN");
    if (imageData != null)
      headImage = new ImageData(imageData);
    
    // Recuperar el título (si hay).
    String headTitle = rs.getBoolean("F.XTITULO") ?
                       rs.getString("F.TITULO") : null;
    
    // Recuperar el membrete.
    String headLeft = rs.getString("M.MEMBRETN");
    String headRight = rs.getString("M.MEMBRETR");

    // HeaderInfo is returned as a FlowElement so the head flow can place it like any other
    // element.
    return new HeaderInfo(headLeft, headRight, headImage, headTitle);
  }

 /*
  * Establece los atributos que definen el marco del rectángulo.
  */
  
  private void setupPageStyle()
  { pageStyle = new PaddedBox();
    // Border, margin and rounded corners are fixed in pixels and do not depend on the invoice row.
    pageStyle.setBorder(2, 2, 2, 2);
    pageStyle.setMargin(4, 7, 4, 7);
    pageStyle.setArc(10, 10);
    pageStyle.setBackground(PageUnits.getBackgroundColor());
  }

 /*
  * Establece las columnas que muestran los datos de la factura emitida
  * (número, fecha, N.I.F. y página).
  * @param rs objeto que almacena el resultado de una consulta select.
  */
  
  private void buildHeaderBand(ResultSet rs) throws SQLException
  { headerBand = new ReportTable();
    headerBand.addColumn("FACTURA",rs.getString("F.FACTURA"),-10,
                         HAlign.CENTER,VerticalAlign.CENTER);
    headerBand.addColumn("FECHA",rs.getString("F.FECHA"),-25,
                         HAlign.CENTER,VerticalAlign.CENTER);
    // The date column is given the invoice date format so the cell content shows formatted rather
    // than raw.
    headerBand.setCellContent("FECHA",readDateFormat(rs,"FFECHA"));
    // The tax id column exists only when the flag is set; callers use setValueIfPresent to fill
    // it.
    if (rs.getBoolean("F.XDNICIF")) 
      headerBand.addColumn("DNICIF",rs.getString("F.DNICIF"),"123456789012345",
                           HAlign.CENTER,VerticalAlign.CENTER);
    headerBand.addColumn("PAGINA",rs.getString("F.PAGINA"),-7,
                         HAlign.CENTER,VerticalAlign.CENTER);
  }

 /*
  * Determina los campos a mostrar en detalles de la factura. Véase
  * (Campos tabulados 'DETALLE').
  * @param rs objeto que almacena el resultado de una consulta select.
  */
  
  private void readFlags(ResultSet rs) throws SQLException
  { // Recuperar atributos de la factura (campos a mostrar).
    showReference = rs.getBoolean("F.XREFERENCIA");
    showUnits = rs.getBoolean("F.XUNIDADES");
    showPrice = rs.getBoolean("F.XPRECIO");
    showVat = rs.getBoolean("F.XIVAPOR");

    // Creación de fuentes en función del contenido.
    FontStyle fontA = FontStyle.BODY_LARGE;
    FontStyle fontB = FontStyle.PLAIN;

    // More columns mean less width, so text and numbers switch to smaller fonts when the reference
    // shares the row with units or price.
    if (showReference)
    { boolean flagWide = showUnits || showPrice;
      fontA = flagWide ? FontStyle.BODY_SMALL : FontStyle.BODY_MEDIUM;
      fontB = flagWide ? FontStyle.NUMBER_SMALL : FontStyle.TABLE;
    }
    else if (showUnits && showPrice)
    { fontA = FontStyle.BODY_MEDIUM;
      fontB = FontStyle.TABLE;
    }

    // Campos de la factura.
    bodyBand = new ReportTable(FontStyle.TABLE);

    if (showReference)
      bodyBand.addColumn("REFERENCIA",fontA,rs.getString("F.REFERENCIA"),
                         new TextFormatter(20));
    // TEXTO takes the remaining width (-1), so it must stay the only column with a floating width.
    bodyBand.addColumn("TEXTO",fontA,rs.getString("F.CONCEPTO"),-1);

    if (showUnits)
      bodyBand.addColumn("UNIDADES",fontB,rs.getString("F.UNIDADES"),unitFormat);

    if (showPrice)
      bodyBand.addColumn("PRECIO",fontB,rs.getString("F.PRECIO"),unitFormat);

    bodyBand.addColumn("IMPORTE",fontB,rs.getString("F.IMPORTE"),amountFormat);

    if (showVat)
      bodyBand.addColumn("IVAPOR",fontB,rs.getString("F.IVAPOR"),vatFormat);
  }

 /*
  * Prepara los campos de la forma de pago.
  * @param rs objeto que almacena el resultado de una consulta select.
  */

  private void buildPaymentLayout(ResultSet rs) throws SQLException
  { paymentBand = new PaymentBand(FontStyle.TABLE);
    addPaymentField(rs,paymentBand,"FORMAPAGO");
    addPaymentField(rs,paymentBand,"DFPAGO");
    addPaymentField(rs,paymentBand,"BANCO");
  }

  /*
   * Determina si el campo de la forma de pago será o no mostrado.
   * @param rs objeto que almacena el resultado de una consulta select.
   * @param band objeto a almacenar la cadena si se muestra.
   * @param field nombre del campo de la forma de pago.
   */

  private void addPaymentField(ResultSet rs, PaymentBand band,
                               String field) throws SQLException
  { if (rs.getBoolean("F.X" + field))
      band.addField(field,rs.getString("F." + field) + ":");
  }
  
 /*
  * Prepara el cuadro de IVAS ('BASE'/'IVAPOR'/'IVAIMP') y de totales.
  * @param rs objeto que almacena el resultado de una consulta select.
  * @param rect objeto tipo Rectangle (coordenadas y dimensiones).
  */
  
  private void buildTotals(ResultSet rs, Rectangle rect) throws SQLException
  { int x = rect.x;
    int y = rect.y;
    int w = rect.width;
    int h = rect.height;
    // Height of the withholding row kept below the VAT table; the VAT table is given h minus this
    // height.
    int pane = 31;
    totalsBand = new ReportTable(x,y,w,h - pane,FontStyle.TABLE);
    totalsBand.addColumn("BASE",rs.getString("F.BASE"),amountFormat);
    totalsBand.addColumn("IVAPOR",rs.getString("F.IVAPOR"),vatFormat);
    totalsBand.addColumn("IVAIMP",rs.getString("F.IVAIMP"),vatAmountFormat);
    totalsBand.addColumn("RECPOR",rs.getString("F.RECPOR"),vatFormat);
    totalsBand.addColumn("RECIMP",rs.getString("F.RECIMP"),vatAmountFormat);
    totalsBand.relayout();
    footerSection.addChild(totalsBand.render());

    // Cuadro de bases de irpf (base sobre la que se calcula el I.R.P.F).
    Rectangle cell = totalsBand.getCellBounds("BASE");
    // Each withholding box sits under its matching VAT column, using that column's x and width, in
    // the bottom band of height pane.
    retentionBaseBand = new ReportTable(x + cell.x,y + h - pane,cell.width,pane,
                                        FontStyle.TABLE);
    retentionBaseBand.addColumn("RETBASE",rs.getString("F.RETBASE"),amountFormat);
    retentionBaseBand.relayout();
    footerSection.addChild(retentionBaseBand.render());

    // Cuadro de porcentaje aplicado para el cálculo del I.R.P.F.
    cell = totalsBand.getCellBounds("IVAPOR");
    retentionVatBand = new ReportTable(x + cell.x,y + h - pane,cell.width,pane,
                                       FontStyle.TABLE);
    retentionVatBand.addColumn("RETPOR",rs.getString("F.RETPOR"),vatFormat);
    retentionVatBand.relayout();
    footerSection.addChild(retentionVatBand.render());

    // Cuadro del importe del I.R.P.F.
    cell = totalsBand.getCellBounds("IVAIMP");
    retentionTaxBand = new ReportTable(x + cell.x,y + h - pane,cell.width,pane,
                                       FontStyle.TABLE);
    retentionTaxBand.addColumn("RETIMP",rs.getString("F.RETIMP"),vatAmountFormat);
    retentionTaxBand.relayout();
    footerSection.addChild(retentionTaxBand.render());

    // Calcular los bordes del rectangulo de totales.
    int tx = x + totalsBand.getCellBounds("RECPOR").x;
    int ty = y + h - pane;
    int tw = w - totalsBand.getCellBounds("RECPOR").x;
    String caption = " " + rs.getString("F.TOTALF") + " ";
    String caption1 = " " + rs.getString("F.TOTPAG") + " ";

    totalSection = new Group(footerSection.getBounds());
    int rh = totalsBand.rowHeight();
    Label captionLabel = new Label(tx,ty,tw,rh,caption,FontStyle.TOTAL);
    totalSection.addChild(new BorderedRectangle(captionLabel.getBounds(),
                                                PageUnits.getLightColor(),
                                                PageUnits.getTextColor()));
    totalSection.addChild(captionLabel);
    // The value box sits one row below its caption and is one unit taller so the borders overlap.
    totalRect = new Rectangle(tx,ty + rh,tw,rh + 1);
    totalSection.addChild(new BorderedRectangle(totalRect,Color.white,
                                                PageUnits.getTextColor()));

    // Calcular los bordes del rectangulo de liquidación.
    totalsSection = new Group(footerSection.getBounds());
    // Split layout for total and amount to pay; the left half gets the odd pixel: tw 101 gives 51
    // and 50.
    Label leftLabel = new Label(tx,ty,tw / 2 + 1,rh,caption,FontStyle.TOTAL_SPLIT);
    Label rightLabel = new Label(tx + tw / 2 + 1,ty,tw - tw / 2 - 1,rh,caption1,FontStyle.TOTAL_SPLIT);
    totalsSection.addChild(new BorderedRectangle(leftLabel.getBounds(),
                                                 PageUnits.getLightColor(),
                                                 PageUnits.getTextColor()));
    totalsSection.addChild(new BorderedRectangle(rightLabel.getBounds(),
                                                 PageUnits.getLightColor(),
                                                 PageUnits.getTextColor()));
    totalsSection.addChild(leftLabel);
    totalsSection.addChild(rightLabel);
    sumRect1 = new Rectangle(tx,ty + rh,tw / 2 + 1,rh + 1);
    sumRect2 = new Rectangle(tx + tw / 2 + 1,ty + rh,tw - tw / 2 - 1,rh + 1);
    totalsSection.addChild(new BorderedRectangle(sumRect1,Color.white,
                                                 PageUnits.getTextColor()));
    totalsSection.addChild(new BorderedRectangle(sumRect2,Color.white,
                                                 PageUnits.getTextColor()));
  }
  
 /*
  * Añade los pies de página de una factura.
  * @param flow objeto que contendrá los pies.
  * @param rs objeto que almacena el resultado de una consulta select.
  */
  
  private void addFootnotes(PageFlow flow, ResultSet rs) throws SQLException
  { String pie1 = rs.getString("F.PIE1");
    // Each footnote is added only when present, with a one-unit gap and a fixed height of 19.
    if (pie1 != null)
    { Label label = new Label(pie1,FontStyle.PLAIN);
      flow.addGap(1);
      flow.add(label, 19);
    }
    String pie2 = rs.getString("F.PIE2");
    if (pie2 != null)
    { Label label = new Label(pie2,FontStyle.PLAIN,PageUnits.getLightColor());
      flow.addGap(1);
      flow.add(label, 19);
    }
  }

 /*
  * Permite a DecimalFormatter usar la (,) como separador de decimales.
  * @param rs objeto que almacena el resultado de una consulta select.
  */
  
  private DecimalFormatter readNumberFormat(ResultSet rs, int precision,
                                            int scale, boolean addMillars)
            throws SQLException
  { DecimalFormatter format = new DecimalFormatter(precision,scale,addMillars);
    // Every number format reads the same decimal-comma flag, so all amounts on the invoice use one
    // separator.
    format.setCommaDecimal(rs.getBoolean("F.COMADECIMAL"));
    return format;
  }

 /*
  * Método encargado de formatear la fecha expdida en la factura.
  * @param rs objeto que almacena el resultado de una consulta select.
  * @return Instancia de la clase DateFormatter (Construye la fecha).
  */
  
  private DateFormatter readDateFormat(ResultSet rs, String field)
            throws SQLException
  { return new DateFormatter(rs.getString("F." + field),rs.getString("F.LENGUAJE"));
  }

 /*
  * Crea una instancia para realizar una impresión doble cara.
  * @param rs objeto que almacena el resultado de una consulta select.
  */
  
  private void readDuplex(ResultSet rs) throws SQLException
  { if (rs.getBoolean("F.DUPLEX"))
      duplexPage = createDuplexPage();
  }

  /**
   * Also used for each printed page, not only for the blank back page; pageSize and margins must
   * be set first.
   */
  final InsetBox createDuplexPage()
  { return new InsetBox(pageSize,margins); }
  
 /*
  * Atributos de la clase.
  */

  private Dimension pageSize;
  private Insets margins;

  String dueDate,gross,discount,expenses,
         rectifDate,rectifMonth,observ,copies;
  private String observFont;
  boolean showReference,showUnits,showPrice,showVat,
          colorOriginal,colorCopy;
  DateFormatter dateFormat;
  DecimalFormatter vatFormat,amountFormat;
  private DecimalFormatter unitFormat,vatAmountFormat;
  PaddedBox pageStyle;
  ReportTable headerBand,bodyBand,totalsBand,retentionBaseBand,
              retentionVatBand,retentionTaxBand;
  PaymentBand paymentBand;
  Rectangle totalRect,sumRect1,sumRect2;
  Group mainSection, footerSection, totalSection, totalsSection;
  InsetBox duplexPage;
  final VatInvoiceData invoice;
}
