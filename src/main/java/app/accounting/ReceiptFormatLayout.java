/*
 * Edits one receipt print format stored under "FORRECIBOS": caption fields, the positive and
 * negative amount wording, account, clause and client captions with their enable boxes, the
 * signature and its image, and paper, margin, receipts-per-page and colour settings. The owning
 * ReceiptFormatsFrame provides company data through its dataSource, which setupOptions uses for
 * the signature and dispatch place. An instance initializer nulls several inherited components and
 * sets up the two multi-line fields before the constructor body runs. Overrides of the base hooks
 * bind the columns, add the signature image lookup, set the defaults, and build four tabs below
 * the inherited code/name panel.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Receipt format settings.
 *
 */
class ReceiptFormatLayout extends PrintLayoutPanel {

  /**
   * placeOfDispatch holds the town name printed on the receipt, while place holds the caption for
   * it.
   */
  private ValidatedTextField
    receiptNumber = new ValidatedTextField(30),// Número de recibo
    place = new ValidatedTextField(30),			// Expedición
    placeOfDispatch = new ValidatedTextField(40), // Lugar de la expedición
    amount = new ValidatedTextField(30),			// Importe en cifras
    documentDate = new ValidatedTextField(30), // Fecha de expedición
    dueDate = new ValidatedTextField(30),		// Fecha de vencimiento
    dateFormat = new ValidatedTextField(30);	// Formato de fecha

  /**
   * Two alternative sentences. Judging by their defaults, one introduces a payment and the other a
   * refund.
   */
  private MultiLineField
    positiveAmountText = new MultiLineField(2, 40), // Texto de importe positivo
    negativeAmountText = new MultiLineField(2, 40); // Texto de importe negativo

  private ValidatedTextField
    paymentAddress = new ValidatedTextField(40), // Domicilio de pago
    account = new ValidatedTextField(30);		// Cuenta

  /**
   * Each "Sí" box is bound to the "X" column of the caption it sits beside: XCUENTA, XCLAUSULAS or
   * XCLIENTE.
   */
  private ObjectCheckBox
    accountEnabled = new ObjectCheckBox("Sí");

  private ValidatedTextField
    clauses = new ValidatedTextField(30),		// Cláusulas
    clausesDueText = new ValidatedTextField(40);			// Texto de cláusulas

  private ObjectCheckBox
    clausesEnabled = new ObjectCheckBox("Sí");

  private ValidatedTextField
    client = new ValidatedTextField(30);			// Cliente

  private ObjectCheckBox
    clientEnabled = new ObjectCheckBox("Sí");

  /**
   * signatureLogo is an IntegerField that holds a key. setupHeaderFields pairs it with
   * signatureImage through a lookup on the "LOGOTIPOS" data.
   */
  private ValidatedTextField
    signature = new ValidatedTextField(40),	// Firma
    signatureLogo = new IntegerField(2);// Logotipo de firma

  private ValidatedTextField
    signatureImage = new ValidatedTextField(40);// Imagen de firma

  private ValidatedTextField
    printer = new ValidatedTextField(30);		// Impresora

  /**
   * Paper size, margins and receipt spacing are in millimetres, and receiptsPerPage is a count.
   * All are integer fields.
   */
  private ValidatedTextField
    pageWidth = new IntegerField(3, false),				// Anchura del papel
    pageHeight = new IntegerField(3, false),			// Altura del papel
    marginTop = new IntegerField(3, false),			// Margen superior
    marginLeft = new IntegerField(3, false),		// Margen izquierdo
    marginBottom = new IntegerField(3, false),		// Margen inferior
    marginRight = new IntegerField(3, false),		// Margen derecho
    receiptsPerPage = new IntegerField(3, false),// Número de recibos por página
    receiptSpacing = new IntegerField(3, false); // Separación entre recibos

  private ObjectCheckBox
    duplex = new ObjectCheckBox("Dúplex"),
    originalsInColor = new ObjectCheckBox("Originales en color"),
    copiesInColor = new ObjectCheckBox("Copias en color");

  // Frame that provides the company data used for default values
  private final ReceiptFormatsFrame owner;

{
    // Runs right after super(...) returns, so these inherited components are already null when
    // initializeComponents runs. The title, observations, footers and font size that the invoice
    // format keeps are not part of this format.
    ruledLines= null;
    compactSpacing= null;
    titleField= null;
    titleStyle= null;
    observations= null;
    footerField2= null;
    footerField1= null;
    fontSizeCombo= null;
    // Both amount texts are optional multi-line fields with listening turned off and the compact
    // setting on, the same setup PaymentMethodForm gives its due-days field.
    positiveAmountText.setListening(false);
    positiveAmountText.setOptional(true);
    positiveAmountText.setCompact(true);
    negativeAmountText.setListening(false);
    negativeAmountText.setOptional(true);
    negativeAmountText.setCompact(true);
  }
  /**
   * Constructor.
   */
  ReceiptFormatLayout(
    ReceiptFormatsFrame container
  ) {
    super(container, "FORRECIBOS");
    // owner must be set before any call that reaches setupOptions, because setupOptions reads
    // owner.dataSource.
    owner= container;
    initializeComponents();
  }

  /**
   * Associate each field with a column in the given data view.
   */
  @Override
  protected void bindFields(
    DataRow av
  ) {
    // Base columns first, then this format's columns on the same row.
    super.bindFields(av);
    av.setColumn("DOCUMENTO", receiptNumber);
    av.setColumn("LOCALIDAD", place);
    av.setColumn("LOCALIDADV", placeOfDispatch);
    av.setColumn("IMPORTE", amount);
    av.setColumn("FECHADOC", documentDate);
    av.setColumn("FECHAVEN", dueDate);
    av.setColumn("IMPTXT", positiveAmountText);
    av.setColumn("IMPTXTN", negativeAmountText);
    av.setColumn("DOMIPAGO", paymentAddress);
    av.setColumn("CUENTA", account);
    av.setColumn("CLAUSULAS", clauses);
    av.setColumn("CLAUSULASV", clausesDueText);
    av.setColumn("CLIENTE", client);
    // The flags are stored in "X"-prefixed columns that match CUENTA, CLAUSULAS and CLIENTE.
    av.setColumn("XCUENTA", accountEnabled);
    av.setColumn("XCLAUSULAS", clausesEnabled);
    av.setColumn("XCLIENTE", clientEnabled);
    av.setColumn("FIRMA", signature);
    av.setColumn("LOGOFIRMA", signatureLogo);
    // Only one date pattern is stored, FFECHA, and it is used for both the document date and the
    // due date captions.
    av.setColumn("FFECHA", dateFormat);
    av.setColumn("IMPRESORA", printer);
    av.setColumn("DUPLEX", duplex);
    // Paper size, margins, receipts per page (PAGFILAS) and spacing (PAGSEPAR) are all stored as
    // integers.
    av.setColumn("PAGANCHURA", pageWidth);
    av.setColumn("PAGALTURA", pageHeight);
    av.setColumn("PAGMARSUP", marginTop);
    av.setColumn("PAGMARIZQ", marginLeft);
    av.setColumn("PAGMARINF", marginBottom);
    av.setColumn("PAGMARDER", marginRight);
    av.setColumn("PAGFILAS", receiptsPerPage);
    av.setColumn("PAGSEPAR", receiptSpacing);
    av.setColumn("COLORORG", originalsInColor);
    av.setColumn("COLORCOP", copiesInColor);
  }

  /**
   * Set up the signature image lookup.
   */
  @Override
  protected void setupHeaderFields() {
    // Keeps the base header lookups and adds the signature-image key/description pair.
    super.setupHeaderFields();
    addKeyLookupPair(
      signatureLogo, signatureImage, "LOGOTIPOS", "Imagen firma");
  }

  /**
   * Set initial values for the fields.
   */
  @Override
  protected void setupOptions() {
    // Runs after the base defaults, so this format's defaults are applied after the base class's
    // own.
    super.setupOptions();
    setFieldDefault(receiptNumber, "Recibo Nº");
    setFieldDefault(place, "Localidad de expedición");
    setFieldDefault(amount, "Importe");
    setFieldDefault(documentDate, "Fecha de expedición");
    setFieldDefault(dueDate, "Fecha de vencimiento");
    setFieldDefault(dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
    // The wording is set up to continue directly with the amount, so it ends without punctuation.
    setFieldDefault(
      positiveAmountText,
      "Por este recibo pagará Vd. al vencimiento expresado la"
      + " cantidad de"
    );
    setFieldDefault(
      negativeAmountText,
      "Por este abono recibirá Vd. al vencimiento expresado la"
      + " cantidad de"
    );
    setFieldDefault(
      paymentAddress,
      "En el domicilio de pago siguiente"
    );
    setFieldDefault(account, "C.C.C.");
    setFieldDefault(clauses, "Cláusulas");
    setFieldDefault(client, "Cliente");
    setFieldDefault(accountEnabled, true);
    setFieldDefault(clausesEnabled, true);
    setFieldDefault(clientEnabled, true);
    // The signature and dispatch place come from the company data with setFieldValue. For a
    // company name N, the signature becomes "N P.P.".
    setFieldValue(signature, owner.dataSource.getName()
      + " P.P.");
    setFieldValue(placeOfDispatch,
      owner.dataSource.getCity()
    );
    // The default paper size and margins come from PageUnits and are converted to millimetres,
    // matching the units of the paper panel.
    Dimension d= PageUnits.getPageSize();
    setFieldDefault(pageWidth, PageUnits.toMillimetres(d.width));
    setFieldDefault(pageHeight, PageUnits.toMillimetres(d.height));
    Insets m= PageUnits.getMargins();
    setFieldDefault(marginTop, PageUnits.toMillimetres(m.top));
    setFieldDefault(marginLeft, PageUnits.toMillimetres(m.left));
    setFieldDefault(marginBottom, PageUnits.toMillimetres(m.bottom));
    setFieldDefault(marginRight, PageUnits.toMillimetres(m.right));
    // By default three receipts go on each page, 15 mm apart.
    setFieldDefault(receiptsPerPage, 3);
    setFieldDefault(receiptSpacing, 15);
    setFieldValue(originalsInColor, Boolean.TRUE);
    setFieldValue(copiesInColor, Boolean.TRUE);
  }

  /**
   * Create a panel with form header data.
   */
  private JPanel createDataPanel() {
    // Main caption grid. The clause, account and client rows carry their enable boxes as extras.
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldRow("Documento:", receiptNumber);
    fv.addFieldRow("Localidad:", place);
    fv.addFieldRow("Importe:", amount);
    fv.addFieldRow("Fecha de documento:", documentDate);
    fv.addFieldRow("Fecha de vencimiento:", dueDate);
    fv.addFieldRow("Domicilio de pago:", paymentAddress);
    fv.addFieldWithExtra("Cláusulas:", clauses, clausesEnabled);
    fv.addFieldWithExtra("Cuenta:", account, accountEnabled);
    fv.addFieldWithExtra("Código del cliente:", client, clientEnabled);
    fv.addFieldRow("Firma:", signature);
    return fv;
  }

  /**
   * Create a panel containing the amount in text format.
   */
  private JPanel createAmountTextPanel() {
    JPanel hv1= new JPanel(new BorderLayout());
    hv1.add(
      new JLabel("Texto de importe positivo:"), BorderLayout.NORTH);
    hv1.add(positiveAmountText, BorderLayout.CENTER);
    JPanel hv2= new JPanel(new BorderLayout());
    hv2.add(
      new JLabel("Texto de importe negativo:"), BorderLayout.NORTH);
    hv2.add(negativeAmountText, BorderLayout.CENTER);
    // The positive and negative text blocks are each added with weight argument 1, so they share
    // the panel.
    LinearPanel fo= new LinearPanel(true);
    fo.setBorder(new LabeledBorder());
    fo.add(hv1, 1);
    fo.add(hv2, 1);
    return fo;
  }

  /**
   * Create a panel containing language format settings.
   */
  @Override
  protected GridFormPanel createLanguagePanel() {
    // Unlike the invoice format, this sets its own "Localización" border on the inherited language
    // panel before adding the single date pattern.
    GridFormPanel fv= super.createLanguagePanel();
    fv.setBorder(new LabeledBorder("Localización"));
    fv.addFieldRow("Formato de fechas:", dateFormat);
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
   * Create a panel containing additional receipt settings.
   */
  private JPanel createOtherDataPanel() {
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldWithExtra("Logotipo:", logoField, logoLookup);
    fv.addFieldWithExtra("Membrete:", letterheadField, letterheadLookup);
    // The signature image row pairs the key field with the description filled in by the lookup set
    // up in setupHeaderFields.
    fv.addFieldWithExtra("Imagen de firma:", signatureLogo, signatureImage);
    GridFormPanel fv1 = new GridFormPanel();
    fv1.setBorder(new LabeledBorder());
    fv1.addFieldRow("Nombre de localidad:", placeOfDispatch);
    fv1.addFieldRow("Texto de cláusulas:", clausesDueText);
    LinearPanel fo= new LinearPanel(true);
    fo.add(fv);
    fo.add(fv1);
    // The language panel is added last with the extra argument 1.
    fo.add(createLanguagePanel(), 1);
    return fo;
  }

  /**
   * Create a panel with printer and paper settings.
   */
  private JPanel createPaperPanel() {
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldRow("Impresora por defecto:", printer);
    fv.addComponent(duplex);
    GridFormPanel fv1= new GridFormPanel();
    fv1.setBorder(new LabeledBorder());
    JLabel label= new JLabel("Configuración del papel (milímetros)");
    label.setFont(SwingStyle.boldFont);
    fv1.addComponentRow(label);
    // The two-field rows put each pair side by side: width with height, top with bottom, and left
    // with right.
    fv1.addFieldWithExtra("Anchura y altura:", pageWidth, pageHeight);
    fv1.addFieldWithExtra("Márgenes superior e inferior:", marginTop, marginBottom);
    fv1.addFieldWithExtra("Márgenes izquierdo y derecho:", marginLeft, marginRight);
    fv1.addVerticalSpace(4);
    label= new JLabel("Configuración de recibos");
    label.setFont(SwingStyle.boldFont);
    fv1.addComponentRow(label);
    fv1.addFieldRow("Número de recibos por página:", receiptsPerPage);
    // The spacing row shows "mm" after the field.
    fv1.addFieldWithText("Separación entre recibos:", receiptSpacing, "mm");
    LinearPanel fo= new LinearPanel(true);
    fo.add(fv);
    fo.add(fv1);
    fo.add(createColorPanel(), 1);
    return fo;
  }

  /**
   * Create the content component with the receipt format settings.
   */
  @Override
  protected JComponent createContentComponent() {
    // Four tabs: captions, amount wording, images and localization, and paper, all placed under
    // the inherited code/name panel.
    TabbedPane hr= new TabbedPane();
    hr.addTab("Datos", createDataPanel());
    hr.addTab("Texto importe", createAmountTextPanel());
    hr.addTab("Otros datos", createOtherDataPanel());
    hr.addTab("Papel", createPaperPanel());
    JPanel hv1= new JPanel(new BorderLayout());
    hv1.add(createCodeNamePanel(), BorderLayout.NORTH);
    hv1.add(hr, BorderLayout.CENTER);
    return hv1;
  }
}
