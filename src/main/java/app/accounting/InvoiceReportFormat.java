/*
 * Edits one invoice print format stored under the record name "FORIVAREP": most text fields hold
 * the captions printed beside each invoice value, the "Sí" check boxes go with some of those
 * captions, and further fields hold printer, duplex, margin, date-pattern and colour settings. The
 * constructor passes the record name to the base class and then calls initializeComponents. The
 * overrides bindFields, setupOptions and createLanguagePanel each call the base version first and
 * then add this format's own columns, defaults or rows. createContentComponent builds the whole
 * tabbed editor and takes the shared title, logo, letterhead, footer, observation and code/name
 * parts from the base class.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Report format settings for invoices.
 *
 */
class InvoiceReportFormat extends PrintLayoutPanel {

  /**
   * Caption fields, all built with the same argument 30. bindFields maps each one to its own
   * column, setupOptions gives each a Spanish default caption, and createContentComponent places
   * each one in the header, body or footer tabs.
   */
  private ValidatedTextField
    invoiceNumber = new ValidatedTextField(30),// Número de factura
    invoiceDate = new ValidatedTextField(30),	// Fecha
    dniCif = new ValidatedTextField(30),  // NIF
    pageNumber = new ValidatedTextField(30),	// Etiqueta de página
    rectifiedInvoices = new ValidatedTextField(30), // Números de facturas rectificadas
    rectificationReason = new ValidatedTextField(30), // Causa de la rectificación
    reference = new ValidatedTextField(30),// Etiqueta de referencia
    concept = new ValidatedTextField(30),  // Etiqueta de concepto
    units = new ValidatedTextField(30),		// Etiqueta de unidades
    unitPrice = new ValidatedTextField(30),// Etiqueta de precio unitario
    amount = new ValidatedTextField(30),		// Etiqueta de importe
    vatPercent = new ValidatedTextField(30), // Etiqueta de porcentaje de IVA
    dueDate = new ValidatedTextField(30),	// Etiqueta de fecha de vencimiento
    grossTotal = new ValidatedTextField(30), // Etiqueta de importe bruto
    earlyPaymentDiscount = new ValidatedTextField(30), // Etiqueta de descuento por pronto pago
    financialExpenses = new ValidatedTextField(30), // Etiqueta de gastos financieros
    paymentMethod = new ValidatedTextField(30), // Etiqueta de forma de pago
    fixedPaymentDays = new ValidatedTextField(30), // Etiqueta de días fijos de pago
    bankDirectDebit = new ValidatedTextField(30), // Etiqueta de cuenta para domiciliación
    taxBase = new ValidatedTextField(30),	// Etiqueta de base imponible
    vatAmount = new ValidatedTextField(30),// Etiqueta de importe de IVA
    surchargePercent = new ValidatedTextField(30), // Etiqueta de porcentaje de recargo
    surchargeAmount = new ValidatedTextField(30), // Etiqueta de importe de recargo
    invoiceTotal = new ValidatedTextField(30), // Etiqueta de total factura
    withholdingBase = new ValidatedTextField(30), // Etiqueta de base de retención
    withholdingPercent = new ValidatedTextField(30), // Etiqueta de porcentaje de retención
    withholdingAmount = new ValidatedTextField(30), // Etiqueta de importe retenido
    totalPayable = new ValidatedTextField(30); // Etiqueta de total pagadero

  /**
   * Check boxes that each sit beside one caption field in the layout and are stored in that
   * caption's column name with an "X" prefix. Only five of the nine get a default of true in
   * setupOptions; reference, units, price and VAT percent get no default there.
   */
  private ObjectCheckBox
    dniCifCopy = new ObjectCheckBox("Sí"),
    referenceCopy = new ObjectCheckBox("Sí"),
    unitsCopy = new ObjectCheckBox("Sí"),
    priceCopy = new ObjectCheckBox("Sí"),
    vatPercentCopy = new ObjectCheckBox("Sí"),
    dueDateCopy = new ObjectCheckBox("Sí"),
    paymentMethodCopy = new ObjectCheckBox("Sí"),
    fixedPaymentDaysCopy = new ObjectCheckBox("Sí"),
    bankDirectDebitCopy = new ObjectCheckBox("Sí");

  /**
   * IntegerField values can share this ValidatedTextField declaration, so IntegerField is a
   * subtype of it. The margins are entered in millimetres, as the margin panel's border says, and
   * the defaults are converted to that unit.
   */
  private ValidatedTextField
    invoiceDateFormat = new ValidatedTextField(30),// Formato de fecha
    dueDateFormat = new ValidatedTextField(30),// Formato de fecha de vencimiento
    printer = new ValidatedTextField(30),				// Impresora
    marginTop = new IntegerField(3, false),			// Margen superior
    marginLeft = new IntegerField(3, false),		// Margen izquierdo
    marginBottom = new IntegerField(3, false),		// Margen inferior
    marginRight = new IntegerField(3, false);		// Margen derecho

  /**
   * Print options, bound to the DUPLEX, COLORORG and COLORCOP columns. The two colour boxes start
   * ticked.
   */
  private ObjectCheckBox
    duplex = new ObjectCheckBox("Dúplex"),
    originalsInColor = new ObjectCheckBox("Originales en color"),
    copiesInColor = new ObjectCheckBox("Copias en color");

  {{
    // An instance initializer runs as soon as the super(...) call returns, so these two inherited
    // components are already null by the time initializeComponents runs in the constructor.
    ruledLines = null;
    compactSpacing = null;
  }}
  /**
   * Constructor.
   */
  InvoiceReportFormat(
    VatOutputWindow c
  ) {
    // The record name chooses where the format is stored. Other format panels pass their own
    // names, for example "FORRECIBOS".
    super(c, "FORIVAREP");
    // Java runs all field initializers and the instance initializer above before this line, so
    // every field already exists when initializeComponents runs.
    initializeComponents();
  }

  /**
   * Associate each field with a column in the given data view.
   */
  @Override
  protected void bindFields(
    DataRow av
  ) {
    // Binds the base class's own fields first, then adds this format's columns to the same row.
    super.bindFields(av);
    // Caption columns: each string is the stored column name for the caption field next to it.
    // Renaming a string here changes which stored column the field reads and writes.
    av.setColumn("FACTURA", invoiceNumber);
    av.setColumn("FECHA", invoiceDate);
    av.setColumn("DNICIF", dniCif);
    av.setColumn("PAGINA", pageNumber);
    av.setColumn("RECTIFD", rectifiedInvoices);
    av.setColumn("RECTIFM", rectificationReason);
    av.setColumn("REFERENCIA", reference);
    av.setColumn("CONCEPTO", concept);
    av.setColumn("UNIDADES", units);
    av.setColumn("PRECIO", unitPrice);
    av.setColumn("IMPORTE", amount);
    av.setColumn("VENCIMIENTO", dueDate);
    av.setColumn("BRUTO", grossTotal);
    av.setColumn("DTOPPAG", earlyPaymentDiscount);
    av.setColumn("GASTOSF", financialExpenses);
    av.setColumn("FORMAPAGO", paymentMethod);
    av.setColumn("DFPAGO", fixedPaymentDays);
    av.setColumn("BANCO", bankDirectDebit);
    av.setColumn("BASE", taxBase);
    av.setColumn("IVAPOR", vatPercent);
    av.setColumn("IVAIMP", vatAmount);
    av.setColumn("RECPOR", surchargePercent);
    av.setColumn("RECIMP", surchargeAmount);
    av.setColumn("TOTALF", invoiceTotal);
    av.setColumn("RETBASE", withholdingBase);
    av.setColumn("RETPOR", withholdingPercent);
    av.setColumn("RETIMP", withholdingAmount);
    av.setColumn("TOTPAG", totalPayable);
    // The "X" columns hold the flags from the "Sí" boxes, and each one pairs with the caption
    // column of the same name without the prefix, for example XDNICIF with DNICIF.
    av.setColumn("XDNICIF", dniCifCopy);
    av.setColumn("XREFERENCIA", referenceCopy);
    av.setColumn("XUNIDADES", unitsCopy);
    av.setColumn("XPRECIO", priceCopy);
    av.setColumn("XIVAPOR", vatPercentCopy);
    av.setColumn("XVENCIMIENTO", dueDateCopy);
    av.setColumn("XFORMAPAGO", paymentMethodCopy);
    av.setColumn("XDFPAGO", fixedPaymentDaysCopy);
    av.setColumn("XBANCO", bankDirectDebitCopy);
    // The two date patterns are stored apart, so the invoice date and the due dates can print in
    // different forms.
    av.setColumn("FFECHA", invoiceDateFormat);
    av.setColumn("FFECHAVTO", dueDateFormat);
    av.setColumn("IMPRESORA", printer);
    av.setColumn("DUPLEX", duplex);
    // Margins are saved as the whole millimetre numbers typed into the integer fields.
    av.setColumn("PAGMARSUP", marginTop);
    av.setColumn("PAGMARIZQ", marginLeft);
    av.setColumn("PAGMARINF", marginBottom);
    av.setColumn("PAGMARDER", marginRight);
    av.setColumn("COLORORG", originalsInColor);
    av.setColumn("COLORCOP", copiesInColor);
  }

  /**
   * Set initial values for the fields.
   */
  @Override
  protected void setupOptions() {
    // Runs after the base defaults, so the defaults set here are applied after the base class's
    // own.
    super.setupOptions();
    // titleField is inherited. Its default here is the heading word for this format.
    setFieldDefault(titleField, "FACTURA");
    setFieldDefault(invoiceNumber, "Nº factura");
    setFieldDefault(invoiceDate, "Fecha factura");
    setFieldDefault(dniCif, "DNI o CIF");
    setFieldDefault(pageNumber, "Página");
    setFieldDefault(rectifiedInvoices, "Facturas rectificadas");
    setFieldDefault(rectificationReason, "Motivo de la rectificación");
    setFieldDefault(reference, "Referencia");
    setFieldDefault(concept, "Concepto");
    setFieldDefault(units, "Unidades");
    setFieldDefault(unitPrice, "Precio");
    setFieldDefault(amount, "Importe");
    setFieldDefault(vatPercent, "% IVA");
    setFieldDefault(dueDate, "Vencimiento");
    setFieldDefault(grossTotal, "Total bruto");
    setFieldDefault(earlyPaymentDiscount, "Descuento por pronto pago");
    setFieldDefault(financialExpenses, "Gastos financieros");
    setFieldDefault(paymentMethod, "Forma de pago");
    setFieldDefault(fixedPaymentDays, "Días fijos de pago");
    setFieldDefault(bankDirectDebit, "Domiciliación bancaria");
    setFieldDefault(taxBase, "Base imponible");
    setFieldDefault(vatAmount, "Importe IVA");
    setFieldDefault(surchargePercent, "% Rec");
    setFieldDefault(surchargeAmount, "Importe Rec");
    setFieldDefault(invoiceTotal, "Total factura");
    setFieldDefault(withholdingBase, "Base retención");
    setFieldDefault(withholdingPercent, "% Ret");
    setFieldDefault(withholdingAmount, "Importe Ret");
    setFieldDefault(totalPayable, "Total a pagar");
    // Only these five copy flags default to true; the other four copy boxes are left to their own
    // initial state.
    setFieldDefault(dniCifCopy, true);
    setFieldDefault(dueDateCopy, true);
    setFieldDefault(paymentMethodCopy, true);
    setFieldDefault(fixedPaymentDaysCopy, true);
    setFieldDefault(bankDirectDebitCopy, true);
    // The invoice date gets a long pattern with quoted literal words, and due dates get a short
    // numeric pattern.
    setFieldDefault(invoiceDateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
    setFieldDefault(dueDateFormat, "dd-MM-yyyy");
    // PageUnits.getMargins gives the margins in its own unit, and each side is converted with
    // toMillimetres so the defaults match the millimetre fields.
    Insets m= PageUnits.getMargins();
    setFieldDefault(marginTop, PageUnits.toMillimetres(m.top));
    setFieldDefault(marginLeft, PageUnits.toMillimetres(m.left));
    setFieldDefault(marginBottom, PageUnits.toMillimetres(m.bottom));
    setFieldDefault(marginRight, PageUnits.toMillimetres(m.right));
    // Both colour flags are set with setFieldValue instead of setFieldDefault, as the receipt
    // format also does.
    setFieldValue(originalsInColor, true);
    setFieldValue(copiesInColor, true);
  }

  /**
   * Create a panel containing printer settings.
   */
  private GridFormPanel createPrinterPanel() {
    // Printer name row followed by the duplex box, inside an untitled labelled border.
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldRow("Impresora por defecto:", printer);
    fv.addComponent(duplex);
    return fv;
  }

  /**
   * Create a panel containing margin settings.
   */
  private GridFormPanel createMarginPanel() {
    // Uses addField instead of addFieldRow, and the later labels start with a space. The order is
    // top, bottom, left, right, unlike the declaration order.
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder("Márgenes (milímetros)"));
    fv.addField("Superior:", marginTop);
    fv.addField(" Inferior:", marginBottom);
    fv.addField(" Izquierdo:", marginLeft);
    fv.addField(" Derecho:", marginRight);
    return fv;
  }

  /**
   * Create a panel containing language format settings.
   */
  @Override
  protected GridFormPanel createLanguagePanel() {
    // Starts from the base language panel, so any inherited locale rows stay first, and then
    // appends the two date patterns.
    GridFormPanel fv= super.createLanguagePanel();
    fv.addFieldRow("Formato de fecha factura:", invoiceDateFormat);
    fv.addFieldRow("Formato de fecha vencimiento:", dueDateFormat);
    return fv;
  }

  /**
   * Create a panel with color printing settings.
   */
  private JPanel createColorPanel() {
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addComponentRow(originalsInColor);
    fv.addComponentRow(copiesInColor);
    return fv;
  }

  /**
   * Create a panel containing additional invoice settings.
   */
  private JPanel createMarginsLocalePanel() {
    // Stacks printer, margin, language and colour panels in one LinearPanel. Only the colour panel
    // is added with the extra argument 1.
    LinearPanel fo= new LinearPanel(true);
    fo.add(createPrinterPanel());
    fo.add(createMarginPanel());
    fo.add(createLanguagePanel());
    fo.add(createColorPanel(), 1);
    return fo;
  }

  /**
   * Create the content component with the invoice format settings.
   */
  @Override
  protected JComponent createContentComponent() {
    // Header data: the inherited title, logo and letterhead fields, each with its companion
    // component, then the invoice number, date, tax id with its copy box, and page caption.
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldWithExtra("Título:", titleField, titleStyle);
    fv.addFieldWithExtra("Logotipo:", logoField, logoLookup);
    fv.addFieldWithExtra("Membrete:", letterheadField, letterheadLookup);
    fv.addVerticalSpace(4);
    fv.addFieldRow("Factura:", invoiceNumber);
    fv.addFieldRow("Fecha:", invoiceDate);
    fv.addFieldWithExtra("DNI o CIF:", dniCif, dniCifCopy);
    fv.addFieldRow("Página:", pageNumber);
    GridFormPanel fv1= new GridFormPanel();
    fv1.setBorder(new LabeledBorder());
    fv1.addFieldRow("Facturas rectificadas:", rectifiedInvoices);
    fv1.addFieldRow("Motivo de la rectificación:", rectificationReason);
    // The main header grid sits at the top, and the rectification captions take the CENTER region
    // below it.
    JPanel hv1= new JPanel(new BorderLayout());
    hv1.add(fv, BorderLayout.NORTH);
    hv1.add(fv1, BorderLayout.CENTER);
    // Header tabs: the data panel and the margins/locale panel built by createMarginsLocalePanel.
    TabbedPane hr= new TabbedPane();
    hr.addTab("Datos", hv1);
    hr.addTab("Márgenes y localización", createMarginsLocalePanel());
    // fv is reused here for the body grid. The first grid is already held by hv1, so reassigning
    // the variable does not affect it.
    fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldWithExtra("Referencia:", reference, referenceCopy);
    fv.addFieldRow("Concepto:", concept);
    fv.addFieldWithExtra("Unidades:", units, unitsCopy);
    fv.addFieldWithExtra("Precio:", unitPrice, priceCopy);
    fv.addFieldRow("Importe:", amount);
    fv.addFieldWithExtra("% IVA:", vatPercent, vatPercentCopy);
    // Vertical gaps split the line-item captions, the due date, and the totals into visual groups.
    fv.addVerticalSpace(6);
    fv.addFieldWithExtra("Vencimiento:", dueDate, dueDateCopy);
    fv.addVerticalSpace(6);
    fv.addFieldRow("Total bruto:", grossTotal);
    fv.addFieldRow("Gastos financieros:", financialExpenses);
    fv.addFieldRow("Descuento pronto pago:", earlyPaymentDiscount);
    // "Otros datos" footer tab: withholding captions and total payable, then the payment captions
    // with their copy boxes.
    GridFormPanel fv2= new GridFormPanel();
    fv2.setBorder(new LabeledBorder());
    fv2.addFieldRow("Base retención:", withholdingBase);
    fv2.addFieldRow("Porcentaje retención:", withholdingPercent);
    fv2.addFieldRow("Importe retención:", withholdingAmount);
    fv2.addFieldRow("Total a pagar:", totalPayable);
    fv2.addVerticalSpace(6);
    fv2.addFieldWithExtra("Forma de pago:", paymentMethod, paymentMethodCopy);
    fv2.addFieldWithExtra(
      "Días fijos de pago:", fixedPaymentDays, fixedPaymentDaysCopy);
    fv2.addFieldWithExtra(
      "Domiciliación bancaria:", bankDirectDebit, bankDirectDebitCopy);
    // "IVA y recargo" footer tab: tax base, VAT, surcharge and invoice total captions.
    GridFormPanel fv3 = new GridFormPanel();
    fv3.setBorder(new LabeledBorder());
    fv3.addFieldRow("Base imponible:", taxBase);
    fv3.addFieldRow("Importe de IVA:", vatAmount);
    fv3.addFieldRow("% recargo:", surchargePercent);
    fv3.addFieldRow("Importe de recargo:", surchargeAmount);
    fv3.addFieldRow("Total factura:", invoiceTotal);
    TabbedPane hr1= new TabbedPane();
    hr1.addTab("IVA y recargo", fv3);
    hr1.addTab("Otros datos", fv2);
    // The footer text panel comes from buildFooterPanel in the base class.
    hr1.addTab("Textos", buildFooterPanel());
    // Top-level tabs in order: header, body, footer and observations. The footer tab title is
    // padded with spaces.
    TabbedPane hr2= new TabbedPane();
    hr2.addTab("Cabecera", hr);
    hr2.addTab("Cuerpo", fv);
    hr2.addTab(" Pie ", hr1);
    hr2.addTab("Observaciones", buildObservationsPanel());
    // The final component puts the inherited code/name panel above the tab set.
    hv1= new JPanel(new BorderLayout());
    hv1.add(createCodeNamePanel(), BorderLayout.NORTH);
    hv1.add(hr2, BorderLayout.CENTER);
    return hv1;
  }
}
