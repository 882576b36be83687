/*
 * Edits the formats of covering letters that can carry a cheque or promissory note, stored in
 * table FORTALONCARTA. A record holds a code and name, a letter type, logo and letterhead
 * selectors, the captions printed on the letter, the positions of the cheque items, locale
 * settings, printer, margins, the letter body and two footers. The constructor first fills the
 * type and decimal-separator options, then binds fields to columns, then sets the key, lookups and
 * required name, then applies the defaults, and last adds the layout. buildForm nests two tabs,
 * "Carta" and "Cheque / pagaré", inside "Datos", beside tabs for margins, footers and the letter
 * text.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Formularios para formatos de carta y de cheques y pagarés
 */

class ChequeLetterSettings extends FormTab {

	// ----
	// Campos:

	private ValidatedTextField code = new IntegerField(2);
	private ValidatedTextField name = new ValidatedTextField(40);
	/**
	 * Selector codes are paired with path fields through addKeyLookupPair in setKeyAndLookups.
	 */
	private ValidatedTextField logoSelector = new IntegerField(2);
	/**
	 * The two path fields are not bound to any column in bindFields; only their selector codes are
	 * stored, and the paths are shown through the lookups.
	 */
	private ValidatedTextField logoPath = new ValidatedTextField(40);
	private ValidatedTextField letterheadSelector = new IntegerField(2);
	private ValidatedTextField letterheadPath = new ValidatedTextField(40);
	/**
	 * Caption fields below hold the words printed on the letter, defaulted in Spanish in
	 * setDefaults.
	 */
	private ValidatedTextField title3 = new ValidatedTextField(30);
	private ValidatedTextField date = new ValidatedTextField(30);
	private ValidatedTextField total = new ValidatedTextField(30);
	private ValidatedTextField pageNumber = new ValidatedTextField(30);
	private ValidatedTextField document = new ValidatedTextField(30);
	private ValidatedTextField documentDate = new ValidatedTextField(30);
	private ValidatedTextField dueDate = new ValidatedTextField(30);
	private ValidatedTextField amount = new ValidatedTextField(30);
	/**
	 * Stored in column TALONARIO; the cheque tab shows it on a row with an empty label.
	 */
	private ObjectCheckBox printButton = new ObjectCheckBox("Imprimir cheque / pagaré");
	/**
	 * Height and separation are stored in ALTURA and MARGEN; the cheque tab gives both in
	 * millimetres, the height of the cheque and its separation from the letter.
	 */
	private ValidatedTextField height = new IntegerField(3);
	private ValidatedTextField separation = new IntegerField(3);
	private ValidatedTextField payerX = new IntegerField(3);
	private ValidatedTextField payerY = new IntegerField(3);
	private ValidatedTextField payerW = new IntegerField(3);
	private ValidatedTextField amountX = new IntegerField(3);
	private ValidatedTextField amountY = new IntegerField(3);
	private ValidatedTextField amountW = new IntegerField(3);
	private ValidatedTextField textX = new IntegerField(3);
	private ValidatedTextField textY = new IntegerField(3);
	private ValidatedTextField textW = new IntegerField(3);
	private ValidatedTextField issueDateX = new IntegerField(3);
	private ValidatedTextField issueDateY = new IntegerField(3);
	private ValidatedTextField issueDateW = new IntegerField(3);
	private ValidatedTextField issueDateM = new IntegerField(3);
	private ValidatedTextField issueDateA = new IntegerField(3);
	private ValidatedTextField dueDateX = new IntegerField(3);
	private ValidatedTextField dueDateY = new IntegerField(3);
	private ValidatedTextField dueDateW = new IntegerField(3);
	private ValidatedTextField dueDateM = new IntegerField(3);
	private ValidatedTextField dueDateA = new IntegerField(3);
	private ValidatedTextField locality = new ValidatedTextField(40);
	private ValidatedTextField language = new ValidatedTextField(2);
	private ValidatedTextField dateFormat = new ValidatedTextField(30);
	/**
	 * A second date pattern, stored in FFECHAEF, that defaults to "dd-MM-yyyy"; the layout labels
	 * it as the date format of the effects.
	 */
	private ValidatedTextField effectDateFormat = new ValidatedTextField(30);
	/**
	 * Stored in TEXTO and shown on its own "Texto" tab; setDefaults fills it with a standard
	 * letter.
	 */
	private MultiLineField letterBody = new MultiLineField();
	private MultiLineField footer1 = new MultiLineField();
	private MultiLineField footer2 = new MultiLineField();
	/**
	 * Stores "N" or "R" in column TIPO, as set up in the constructor.
	 */
	private OptionGroup type = new OptionGroup(false);
	private OptionGroup commaDecimal = new OptionGroup(false);
	private ValidatedTextField printer = new ValidatedTextField(30);
	/**
	 * The four margins start at PageUnits.getMargins() converted to millimetres.
	 */
	private ValidatedTextField marginTop = new IntegerField(3, false);
	private ValidatedTextField marginLeft = new IntegerField(3, false);
	private ValidatedTextField marginBottom = new IntegerField(3, false);
	private ValidatedTextField marginRight = new IntegerField(3, false);
	/**
	 * Stored in DUPLEX and placed on the printer panel of the margins tab.
	 */
	private ObjectCheckBox duplex = new ObjectCheckBox("Dúplex");
	/**
	 * Defaults to ticked in setDefaults.
	 */
	private ObjectCheckBox colorLogo = new ObjectCheckBox("Logotipo en color");



	// ----
	// Otros atributos:

	final ChequeLetterFrame parent;



	// ----
	// Configuración del formulario:

	ChequeLetterSettings(ChequeLetterFrame parent) {
		// Binds this form to table FORTALONCARTA with the given title.
		super(parent, "FORTALONCARTA", "Formatos de cartas de cheques y pagarés");
		this.parent = parent;

		// Opciones de enumeración
		type.refresh();
		// Codes "N" and "R" are what gets stored; the default in setDefaults must use one of
		// them.
		type.addItem("Normal (A4)", "N");
		type.addItem("Reducido (A5)", "R");
		// The decimal separator offers true for "Coma" and false for "Punto"; setDefaults selects
		// true.
		commaDecimal.refresh();
		commaDecimal.addItem("Coma", Boolean.valueOf(true));
		commaDecimal.addItem("Punto", Boolean.valueOf(false));

		// Campos y título
		bindFields(getRecord());
		// Keys and lookups are set after binding and before the defaults, so every field passed to
		// setFieldDefault is already bound.
		setKeyAndLookups();
		setDefaults();

		// Disposición de los elementos en el formulario
		getContentContainer().add(buildForm());
	}


	// Parte no visual

	private void bindFields(DataRow record) {
		record.setColumn("CODIGO", code);
		record.setColumn("NOMBRE", name);
		record.setColumn("TIPO", type);
		record.setColumn("TITULO", title3);
		record.setColumn("FECHA", date);
		record.setColumn("TOTAL", total);
		record.setColumn("PAGINA", pageNumber);
		record.setColumn("TEXTO", letterBody);
		record.setColumn("DOCUMENTO", document);
		record.setColumn("FECHADOC", documentDate);
		record.setColumn("FECHAVEN", dueDate);
		record.setColumn("IMPORTE", amount);
		record.setColumn("TALONARIO", printButton);
		record.setColumn("ALTURA", height);
		// The separation field is bound to the MARGEN column.
		record.setColumn("MARGEN", separation);
		record.setColumn("SUJETOX", payerX);
		record.setColumn("SUJETOY", payerY);
		record.setColumn("SUJETOW", payerW);
		record.setColumn("IMPORTEX", amountX);
		record.setColumn("IMPORTEY", amountY);
		record.setColumn("IMPORTEW", amountW);
		record.setColumn("TEXTOX", textX);
		record.setColumn("TEXTOY", textY);
		record.setColumn("TEXTOW", textW);
		record.setColumn("FECHAEX", issueDateX);
		record.setColumn("FECHAEY", issueDateY);
		record.setColumn("FECHAEW", issueDateW);
		record.setColumn("FECHAEM", issueDateM);
		record.setColumn("FECHAEA", issueDateA);
		record.setColumn("FECHAVX", dueDateX);
		record.setColumn("FECHAVY", dueDateY);
		record.setColumn("FECHAVW", dueDateW);
		record.setColumn("FECHAVM", dueDateM);
		record.setColumn("FECHAVA", dueDateA);
		record.setColumn("LOCALIDAD", locality);
		// Only the selector codes are stored; the matching paths come from the LOGOTIPOS and
		// MEMBRETES lookups.
		record.setColumn("LOGOTIPO", logoSelector);
		record.setColumn("MEMBRETE", letterheadSelector);
		record.setColumn("LENGUAJE", language);
		record.setColumn("FFECHA", dateFormat);
		record.setColumn("FFECHAEF", effectDateFormat);
		record.setColumn("COMADECIMAL", commaDecimal);
		record.setColumn("PIE1", footer1);
		record.setColumn("PIE2", footer2);
		record.setColumn("IMPRESORA", printer);
		record.setColumn("DUPLEX", duplex);
		record.setColumn("PAGMARSUP", marginTop);
		record.setColumn("PAGMARIZQ", marginLeft);
		record.setColumn("PAGMARINF", marginBottom);
		record.setColumn("PAGMARDER", marginRight);
		// Colour logo flag, stored in COLORORG and ticked by default.
		record.setColumn("COLORORG", colorLogo);
	}


	/**
	 * Sets CODIGO as primary key, marks CODIGO and NOMBRE with addSameTable, links both selectors
	 * to their lookup tables and requires the name.
	 */
	private void setKeyAndLookups()
	{
		// Clave primaria del título:
		setPrimaryKey("CODIGO");

		// Atributos:
		addSameTable("CODIGO");
		addSameTable("NOMBRE");
		// Each selector code is paired with the path field shown beside it on the letter tab.
		addKeyLookupPair(logoSelector, logoPath, "LOGOTIPOS", "Logotipo");
		addKeyLookupPair(letterheadSelector, letterheadPath, "MEMBRETES", "Membrete");

		// Only the name is passed to requireField.
		requireField(name, "Nombre");

	}



	// ----
	// Valores por defecto:

	private void setDefaults()
	{
		// "N" selects "Normal (A4)"; any other value would match no item added in the constructor.
		setFieldDefault(type, "N");
		setFieldDefault(title3, "Orden de pago");
		setFieldDefault(date, "Fecha");
		setFieldDefault(total, "Total");
		setFieldDefault(pageNumber, "Página");
		setFieldDefault(document, "Documento");
		setFieldDefault(documentDate, "Fecha de documento");
		setFieldDefault(dueDate, "Fecha de vencimiento");
		setFieldDefault(amount, "Importe");

		// Lists all 21 numeric cheque fields (height, separation and the coordinates of five
		// items) so a single loop can default them.
		ValidatedTextField[] fn = {
			// Datos del cheque / pagaré
			height, separation,
			payerX, payerY, payerW,
			amountX, amountY, amountW,
			textX, textY, textW,
			issueDateX, issueDateY, issueDateW, issueDateM, issueDateA,
			dueDateX, dueDateY, dueDateW, dueDateM, dueDateA
		};
		// Each listed field starts at 0; ChequeFormatSettings sets the same kind of defaults with
		// one call per field.
		for (ValidatedTextField f : fn) {
			setFieldDefault(f, Integer.valueOf(0));
		}

		// Localización y márgenes de impresión
		setFieldDefault(language, "es");
		setFieldDefault(dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
		setFieldDefault(effectDateFormat, "dd-MM-yyyy");
		setFieldValue(commaDecimal, Boolean.valueOf(true));
		// Margin defaults come from PageUnits.getMargins(), each side converted to millimetres
		// separately.
		Insets insets = PageUnits.getMargins();
		setFieldDefault(marginTop, Integer.valueOf(PageUnits.toMillimetres(insets.top)));
		setFieldDefault(marginLeft, Integer.valueOf(PageUnits.toMillimetres(insets.left)));
		setFieldDefault(marginBottom, Integer.valueOf(PageUnits.toMillimetres(insets.bottom)));
		setFieldDefault(marginRight, Integer.valueOf(PageUnits.toMillimetres(insets.right)));
		// Uses setFieldValue, as with the decimal separator, so the colour logo box starts ticked.
		setFieldValue(colorLogo, Boolean.valueOf(true));

		// Texto de la carta
		String body = "Muy Sr/s nuestro/s:\n" +
			"\tAdjunto a la presente remitimos cheque/pagaré a su favor el cual cancela las " +
			"facturas abajo indicadas.\n" +
			"\tConfiando merezca su conformidad y pendientes de recibir el correspondiente " +
			"recibo acreditativo del pago, reciban un cordial saludo.";
		// The default letter body uses "\n" for line breaks and "\t" to indent each paragraph.
		setFieldDefault(letterBody, body);
	}



	// ----
	// Disposición de los elementos en el formulario:

	private GridFormPanel buildHeaderPanel()
	{
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());

		panel.addField("Código:", code);
		panel.addField("  Nombre:", name);

		return panel;
	}



	/**
	 * Nests a second TabbedPane inside the "Datos" tab: one tab for the letter captions, one for
	 * the cheque positions.
	 */
	private JComponent buildDataTab()
	{
		TabbedPane tabs = new TabbedPane();
		tabs.addTab(" Carta ", buildLetterTab());
		tabs.addTab("Cheque / pagaré", buildChequeTab());
		return tabs;
	}



	private JComponent buildLetterTab()
	{
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());

		panel.addFieldRow("Tipo:", type);
		panel.addFieldRow("Título:", title3);
		panel.addFieldWithExtra("Logotipo:", logoSelector, logoPath);
		panel.addFieldWithExtra("Membrete:", letterheadSelector, letterheadPath);

		panel.addVerticalSpace(4);
		panel.addFieldRow("Fecha:", date);
		panel.addFieldRow("Total:", total);
		panel.addFieldRow("Página:", pageNumber);

		panel.addVerticalSpace(4);
		panel.addFieldRow("Documento:", document);
		panel.addFieldRow("Fecha de documento:", documentDate);
		panel.addFieldRow("Fecha de vencimiento:", dueDate);
		panel.addFieldRow("Importe:", amount);

		return panel;
	}


	/**
	 * Lays out the same cheque position rows as ChequeFormatSettings, preceded by the print box,
	 * height and separation.
	 */
	private JComponent buildChequeTab() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());

		// The print box gets an empty label so it lines up with the fields of the rows below.
		panel.addFieldRow("", printButton);
		panel.addVerticalSpace(4);
		panel.addFieldWithText("Altura:", height, "mm  (del cheque / pagaré)");
		panel.addFieldWithText("Separación:", separation, "mm  (con la carta)");

		panel.addVerticalSpace(4);
		panel.addFieldWithExtra("Sujeto:", payerX, payerY);
		panel.addComponent(payerW);
		panel.addLabel(" X, Y, anchura (milímetros)");

		panel.addFieldWithExtra("Importe:", amountX, amountY);
		panel.addComponent(amountW);
		panel.addLabel("  ''");

		panel.addFieldWithExtra("Texto del importe:", textX, textY);
		panel.addComponent(textW);
		panel.addLabel("  ''");

		panel.addVerticalSpace(4);
		panel.addFieldRow("Localidad:", locality);

		panel.addFieldWithExtra("Fecha de emisión:", issueDateX, issueDateY);
		panel.addComponent(issueDateW);
		panel.addComponent(issueDateM);
		panel.addComponent(issueDateA);
		panel.addLabel(" X, Y, anchura, mes, año (mm)");

		panel.addFieldWithExtra("Fecha de vencimiento:", dueDateX, dueDateY);
		panel.addComponent(dueDateW);
		panel.addComponent(dueDateM);
		panel.addComponent(dueDateA);
		panel.addLabel("  ''");

		return panel;
	}


	/**
	 * Stacks the printer, margin, locale and colour-logo panels on one tab.
	 */
	private JPanel buildMarginsTab() {
		GridFormPanel printerPanel = new GridFormPanel();
		printerPanel.setBorder(new LabeledBorder());
		printerPanel.addFieldRow("Impresora por defecto:", printer);
		printerPanel.addComponent(duplex);

		GridFormPanel marginPanel = new GridFormPanel();
		marginPanel.setBorder(new LabeledBorder("Márgenes (milímetros)"));
		marginPanel.addField("Superior:", marginTop);
		marginPanel.addField(" Inferior:", marginBottom);
		marginPanel.addField(" Izquierdo:", marginLeft);
		marginPanel.addField(" Derecho:", marginRight);

		GridFormPanel localePanel = new GridFormPanel();
		localePanel.setBorder(new LabeledBorder("Localización"));
		localePanel.addFieldRow("Lenguaje:", language);
		localePanel.addFieldRow("Formato de fecha:", dateFormat);
		localePanel.addFieldRow("Formato de fecha de los efectos:", effectDateFormat);
		localePanel.addFieldRow("Coma decimal:", commaDecimal);

		GridFormPanel logoPanel = new GridFormPanel();
		logoPanel.setBorder(new LabeledBorder());
		logoPanel.addComponentRow(colorLogo);

		LinearPanel panel = new LinearPanel(true);
		panel.add(printerPanel);
		panel.add(marginPanel);
		panel.add(localePanel);
		panel.add(logoPanel, 1);
		return panel;
	}



	private JComponent buildFootersTab()
	{
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.setBorder(new LabeledBorder());
		panel1.add(new JLabel("Pie 1:"), BorderLayout.NORTH);
		panel1.add(footer1, BorderLayout.CENTER);

		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(new LabeledBorder());
		panel2.add(new JLabel("Pie 2:"), BorderLayout.NORTH);
		panel2.add(footer2, BorderLayout.CENTER);

		// The two footer panels are put in a split pane with a resize weight of 0.5.
		SplitPane split = new SplitPane(true, panel1, panel2);
		split.setResizeWeight(0.5);

		return split;
	}


	private JComponent buildForm()
	{
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", buildDataTab());
		tabs.addTab("Márgenes y localización", buildMarginsTab());
		tabs.addTab("Pies", buildFootersTab());
		// The body field is added straight as the "Texto" tab, with no surrounding panel.
		tabs.addTab("Texto", letterBody);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildHeaderPanel(), BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		return panel;
	}
}
