/*
 * Edits cheque and promissory note print formats stored in table FORTALONARIO. A record holds a
 * code and a name, the position and width of each printed item, locality, language, date format,
 * decimal separator, printer and paper geometry. The constructor first fills the decimal-separator
 * options, then binds each field to its column, then sets the key, the required name and the
 * defaults, and last adds the layout. buildForm places a header with code and name above two tabs,
 * "Datos" for the item positions and "Papel" for printer and paper.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Mantenimiento de formatos para cheques y pagarés.
 */

class ChequeFormatSettings extends FormTab {

	// ----
	// Campos:

	private ValidatedTextField code = new IntegerField(2);
	private ValidatedTextField name = new ValidatedTextField(40);
	/**
	 * The X, Y and W triples below are in millimetres, as the panel labels say, and default to
	 * zero in setKeyAndDefaults.
	 */
	private ValidatedTextField payeeX = new IntegerField(3);
	private ValidatedTextField payeeY = new IntegerField(3);
	private ValidatedTextField payeeW = new IntegerField(3);
	private ValidatedTextField amountX = new IntegerField(3);
	private ValidatedTextField amountY = new IntegerField(3);
	private ValidatedTextField amountW = new IntegerField(3);
	private ValidatedTextField textX = new IntegerField(3);
	private ValidatedTextField textY = new IntegerField(3);
	private ValidatedTextField textW = new IntegerField(3);
	private ValidatedTextField issueDateX = new IntegerField(3);
	private ValidatedTextField issueDateY = new IntegerField(3);
	private ValidatedTextField issueDateW = new IntegerField(3);
	/**
	 * The M and A fields of each date sit on the same row as its X, Y and W, under the label "mes,
	 * año (mm)".
	 */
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
	 * Filled in the constructor: true for "Coma", false for "Punto"; the chosen Boolean is stored
	 * in COMADECIMAL.
	 */
	private OptionGroup decimalComma = new OptionGroup(false);
	private ValidatedTextField printer = new ValidatedTextField(30);
	private ValidatedTextField paperWidth = new IntegerField(3, false);
	private ValidatedTextField paperHeight = new IntegerField(3, false);
	private ValidatedTextField marginTop = new IntegerField(3, false);
	private ValidatedTextField marginLeft = new IntegerField(3, false);
	private ValidatedTextField marginBottom = new IntegerField(3, false);
	private ValidatedTextField marginRight = new IntegerField(3, false);
	private ValidatedTextField rowsPerPage = new IntegerField(3, false);
	private ValidatedTextField rowSeparation = new IntegerField(3, false);



	// ----
	// Otros atributos:

	final ChequeFormatsFrame parent;



	// ----
	// Configuración:

	ChequeFormatSettings(ChequeFormatsFrame parent) {
		// Binds this form to table FORTALONARIO with the given title.
		super(parent, "FORTALONARIO", "Formatos de cheques y pagarés");
		this.parent = parent;

		// Opciones de enumeración
		decimalComma.refresh();
		// The items must be added before setKeyAndDefaults runs, because that method sets the
		// group to true, which is the "Coma" item.
		decimalComma.addItem("Coma", Boolean.valueOf(true));
		decimalComma.addItem("Punto", Boolean.valueOf(false));

		// Campos y título
		bindFields(getRecord());
		// Runs after bindFields, so every field passed to the default calls is already bound to
		// its column.
		setKeyAndDefaults();

		// Disposición de los elementos en el formulario
		getContentContainer().add(buildForm());
	}


	// Parte no visual

	private void bindFields(DataRow record) {
		record.setColumn("CODIGO", code);
		record.setColumn("NOMBRE", name);
		record.setColumn("SUJETOX", payeeX);
		record.setColumn("SUJETOY", payeeY);
		record.setColumn("SUJETOW", payeeW);
		record.setColumn("IMPORTEX", amountX);
		record.setColumn("IMPORTEY", amountY);
		record.setColumn("IMPORTEW", amountW);
		record.setColumn("TEXTOX", textX);
		record.setColumn("TEXTOY", textY);
		record.setColumn("TEXTOW", textW);
		// FECHAE columns belong to the issue date and FECHAV columns to the due date; the X, Y, W,
		// M and A suffixes match the field names.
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
		record.setColumn("LENGUAJE", language);
		record.setColumn("FFECHA", dateFormat);
		record.setColumn("COMADECIMAL", decimalComma);
		record.setColumn("IMPRESORA", printer);
		record.setColumn("PAGANCHURA", paperWidth);
		record.setColumn("PAGALTURA", paperHeight);
		record.setColumn("PAGMARSUP", marginTop);
		record.setColumn("PAGMARIZQ", marginLeft);
		record.setColumn("PAGMARINF", marginBottom);
		record.setColumn("PAGMARDER", marginRight);
		record.setColumn("PAGFILAS", rowsPerPage);
		record.setColumn("PAGSEPAR", rowSeparation);
	}


	/**
	 * Sets CODIGO as the primary key, marks CODIGO and NOMBRE with addSameTable, requires the name
	 * and gives every other field its starting value.
	 */
	private void setKeyAndDefaults()
	{
		// Clave primaria del título:
		setPrimaryKey("CODIGO");

		// Atributos:
		addSameTable("CODIGO");
		addSameTable("NOMBRE");

		// Only the name is passed to requireField; the code is not.
		requireField(name, "Nombre");

		// Every position, width, month and year field of the five printed items starts at 0.
		setFieldDefault(payeeX, Integer.valueOf(0));
		setFieldDefault(payeeY, Integer.valueOf(0));
		setFieldDefault(payeeW, Integer.valueOf(0));
		setFieldDefault(amountX, Integer.valueOf(0));
		setFieldDefault(amountY, Integer.valueOf(0));
		setFieldDefault(amountW, Integer.valueOf(0));
		setFieldDefault(textX, Integer.valueOf(0));
		setFieldDefault(textY, Integer.valueOf(0));
		setFieldDefault(textW, Integer.valueOf(0));
		setFieldDefault(issueDateX, Integer.valueOf(0));
		setFieldDefault(issueDateY, Integer.valueOf(0));
		setFieldDefault(issueDateW, Integer.valueOf(0));
		setFieldDefault(issueDateM, Integer.valueOf(0));
		setFieldDefault(issueDateA, Integer.valueOf(0));
		setFieldDefault(dueDateX, Integer.valueOf(0));
		setFieldDefault(dueDateY, Integer.valueOf(0));
		setFieldDefault(dueDateW, Integer.valueOf(0));
		setFieldDefault(dueDateM, Integer.valueOf(0));
		setFieldDefault(dueDateA, Integer.valueOf(0));

		// Language and date format start with Spanish values.
		setFieldDefault(language, "es");
		setFieldDefault(dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
		// The decimal separator uses setFieldValue, unlike the other fields, and selects the
		// "Coma" item.
		setFieldValue(decimalComma, Boolean.valueOf(true));

		// Paper width and height start at the page size from PageUnits, converted to millimetres.
		// Margins start at 0, whereas ChequeLetterSettings takes its margins from
		// PageUnits.getMargins().
		Dimension size = PageUnits.getPageSize();
		setFieldDefault(paperWidth, Integer.valueOf(PageUnits.toMillimetres(size.width)));
		setFieldDefault(paperHeight, Integer.valueOf(PageUnits.toMillimetres(size.height)));
		setFieldDefault(marginTop, Integer.valueOf(0));
		setFieldDefault(marginLeft, Integer.valueOf(0));
		setFieldDefault(marginBottom, Integer.valueOf(0));
		setFieldDefault(marginRight, Integer.valueOf(0));

		// Three cheques or notes per page by default, with no separation between them.
		setFieldDefault(rowsPerPage, Integer.valueOf(3));
		setFieldDefault(rowSeparation, Integer.valueOf(0));
	}



	// ----
	// Disposición de los elementos en el formulario:

	private GridFormPanel buildHeaderPanel()
	{
		// Header panel with code and name, placed above the tabs by buildForm.
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());

		panel.addField("Código:", code);
		panel.addField("  Nombre:", name);

		return panel;
	}


	/**
	 * Each row puts X and Y through addFieldWithExtra and appends W (and, for dates, M and A) to
	 * the same row. A trailing "''" label is a ditto mark that repeats the units given on the row
	 * above.
	 */
	private GridFormPanel buildDataTab() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());

		panel.addFieldWithExtra("Sujeto:", payeeX, payeeY);
		panel.addComponent(payeeW);
		panel.addLabel(" X, Y, anchura (milímetros)");

		panel.addFieldWithExtra("Importe:", amountX, amountY);
		panel.addComponent(amountW);
		// Ditto mark: the same units as the "Sujeto" row.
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

		panel.addVerticalSpace(4);
		panel.addFieldRow("Lenguaje:", language);
		panel.addFieldRow("Coma decimal:", decimalComma);
		panel.addFieldRow("Formato de fechas:", dateFormat);

		return panel;
	}

	/**
	 * The printer panel goes to BorderLayout.NORTH and the paper panel to CENTER, so the paper
	 * panel receives any extra height.
	 */
	private JPanel buildPaperTab() {
		GridFormPanel panel1 = new GridFormPanel();
		panel1.setBorder(new LabeledBorder());
		panel1.addFieldRow("Impresora por defecto:", printer);

		GridFormPanel panel2 = new GridFormPanel();
		panel2.setBorder(new LabeledBorder());

		JLabel l1 = new JLabel("Configuración del papel (milímetros)");
		l1.setFont(SwingStyle.boldFont);
		panel2.addComponentRow(l1);
		panel2.addFieldWithExtra("Anchura y altura:", paperWidth, paperHeight);
		panel2.addFieldWithExtra("Márgenes superior e inferior:", marginTop, marginBottom);
		panel2.addFieldWithExtra("Márgenes izquierdo y derecho:", marginLeft, marginRight);

		panel2.addVerticalSpace(4);
		JLabel l2 = new JLabel("Configuración de cheques / pagarés");
		l2.setFont(SwingStyle.boldFont);
		panel2.addComponentRow(l2);
		panel2.addFieldRow("Número de cheques / pagarés por página:", rowsPerPage);
		// The separation is followed by an "mm" text, matching the millimetre heading above.
		panel2.addFieldWithText("Separación entre cheques / pagarés:", rowSeparation, "mm");

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(panel1, BorderLayout.NORTH);
		panel.add(panel2, BorderLayout.CENTER);

		return panel;
	}


	/**
	 * The header panel is placed NORTH and the tabs CENTER, so code and name stay visible
	 * whichever tab is selected.
	 */
	private JComponent buildForm()
	{
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", buildDataTab());
		tabs.addTab("Papel", buildPaperTab());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildHeaderPanel(), BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		return panel;
	}
}
