/*
 * Abstract form tab for editing a print layout record, covering code, name, language, decimal
 * separator, logo and letterhead lookups, title, copy watermark, two footers, observations with
 * their font size, ruled lines and compact spacing. Subclasses supply createContentComponent and
 * call initializeComponents. That method binds fields to record columns, sets the key, lookups and
 * required name, applies defaults and then adds the content. The create and build helpers give
 * reusable pieces for that content. bindFields and setupOptions skip optional fields that are
 * null, so a subclass can null one before initializeComponents to leave out its column.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class PrintLayoutPanel extends FormTab {

  protected ValidatedTextField codeField = new IntegerField(2);
  protected ValidatedTextField nameField = new ValidatedTextField(40);
  protected ValidatedTextField titleField = new ValidatedTextField(30);
  protected ValidatedTextField watermarkField = new ValidatedTextField(30);
  protected ValidatedTextField languageField = new ValidatedTextField(2);
  protected ValidatedTextField logoField = new IntegerField(2);
  protected ValidatedTextField logoLookup = new ValidatedTextField(40);
  protected ValidatedTextField letterheadField = new IntegerField(2);
  protected ValidatedTextField letterheadLookup = new ValidatedTextField(40);
  protected ObjectCheckBox titleStyle = new ObjectCheckBox("Sí");
  protected ObjectCheckBox ruledLines = new ObjectCheckBox("Pautado");
  protected ObjectCheckBox compactSpacing = new ObjectCheckBox("Ahorrar espacio");
  protected OptionGroup decimalComma = new OptionGroup(false);
  protected ObjectComboBox fontSizeCombo = new ObjectComboBox();
  protected MultiLineField footerField1 = new MultiLineField();
  protected MultiLineField footerField2 = new MultiLineField();
  protected MultiLineField observations = new MultiLineField();
  final ReportStyleWindow owner;

  protected abstract JComponent createContentComponent();

  public PrintLayoutPanel(ReportStyleWindow owner, String title) {
    super(owner, title, owner.fontCode);
    this.owner = owner;
    setAutoSearch(true);
    decimalComma.refresh();
    // Coma stores true and Punto false, which matches the true default set in setupOptions.
    decimalComma.addItem("Coma", true);
    decimalComma.addItem("Punto", false);

    // Item values are the strings 0 to 7. ReportStyleWindow.applyTitle maps the same characters,
    // in the same order, to FontStyle constants with matching labels, so the two lists must stay
    // aligned.
    fontSizeCombo.addValueItem("Normal", "0");
    fontSizeCombo.addValueItem("Normal comprimido", "1");
    fontSizeCombo.addValueItem("Normal comprimido 1", "2");
    fontSizeCombo.addValueItem("Normal comprimido 2", "3");
    fontSizeCombo.addValueItem("Pequeño", "4");
    fontSizeCombo.addValueItem("Pequeño comprimido", "5");
    fontSizeCombo.addValueItem("Pequeño comprimido 1", "6");
    fontSizeCombo.addValueItem("Pequeño comprimido 2", "7");
  }

  /**
   * Binding comes first so that the key, lookups and defaults refer to fields already attached to
   * columns; createContentComponent is called only at the end.
   */
  protected void initializeComponents() {
    bindFields(getRecord());
    setupHeaderFields();
    setupOptions();
    getContentContainer().add(createContentComponent());
  }

  protected void bindFields(DataRow row) {
    row.setColumn("CODIGO", codeField);
    row.setColumn("NOMBRE", nameField);
    row.setColumn("LOGOTIPO", logoField);
    row.setColumn("MEMBRETE", letterheadField);
    row.setColumn("LENGUAJE", languageField);
    row.setColumn("COMADECIMAL", decimalComma);
    if (watermarkField != null) {
      row.setColumn("COPIA", watermarkField);
    }
    if (titleField != null) {
      row.setColumn("TITULO", titleField);
      row.setColumn("XTITULO", titleStyle);
    }
    // footerField2 is bound under footerField1's check, so either both footers are bound or
    // neither is.
    if (footerField1 != null) {
      row.setColumn("PIE1", footerField1);
      row.setColumn("PIE2", footerField2);
    }
    if (fontSizeCombo != null) {
      row.setColumn("FONTOBSERV", fontSizeCombo);
    }
    if (observations != null) {
      row.setColumn("OBSERV", observations);
    }
    if (ruledLines != null) {
      row.setColumn("PAUTADO", ruledLines);
    }
    if (compactSpacing != null) {
      row.setColumn("AHORRAR", compactSpacing);
    }
  }

  protected void setupHeaderFields() {
    setPrimaryKey("CODIGO");
    addSearchColumn("CODIGO");
    addSearchColumn("NOMBRE");
    addKeyLookupPair(logoField, logoLookup, "LOGOTIPOS", "Logotipo");
    addKeyLookupPair(letterheadField, letterheadLookup, "MEMBRETES", "Membrete");
    requireField(nameField, "Nombre");
  }

  /**
   * Defaults are: watermark COPIA, language es, decimal comma on, title style on, font size 1
   * (Normal comprimido) and ruled lines on. Compact spacing and the footers get no default.
   */
  protected void setupOptions() {
    if (watermarkField != null) {
      setFieldDefault(watermarkField, "COPIA");
    }
    setFieldDefault(languageField, "es");
    setFieldDefault(decimalComma, true);
    if (titleStyle != null) {
      setFieldDefault(titleStyle, true);
    }
    if (fontSizeCombo != null) {
      setFieldDefault(fontSizeCombo, "1");
    }
    if (ruledLines != null) {
      setFieldDefault(ruledLines, true);
    }
  }

  protected GridFormPanel createCodeNamePanel() {
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addField("Código:", codeField);
    panel.addField("  Nombre:", nameField);
    return panel;
  }

  protected GridFormPanel createLanguagePanel() {
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addFieldRow("Lenguaje:", languageField);
    panel.addFieldRow("Decimales:", decimalComma);
    if (watermarkField != null) {
      panel.addFieldRow("Filigrana de copia:", watermarkField);
    }
    return panel;
  }

  /**
   * The two footers sit in a split pane, and a resize weight of 0.5 shares any extra space equally
   * between them.
   */
  protected JComponent buildFooterPanel() {
    JPanel footerPanel1 = new JPanel(new BorderLayout());
    footerPanel1.setBorder(new LabeledBorder());
    footerPanel1.add(new JLabel(" Pie 1:"), BorderLayout.NORTH);
    footerPanel1.add(footerField1, BorderLayout.CENTER);

    JPanel footerPanel2 = new JPanel(new BorderLayout());
    footerPanel2 .setBorder(new LabeledBorder());
    footerPanel2.add(new JLabel(" Pie 2:"), BorderLayout.NORTH);
    footerPanel2.add(footerField2, BorderLayout.CENTER);

    SplitPane splitter = new SplitPane(true, footerPanel1, footerPanel2);
    splitter.setResizeWeight(0.5);

    return splitter;
  }

  protected JComponent buildObservationsPanel() {
    // Without a font size combo the observations field is returned on its own, with no font panel.
    if (fontSizeCombo == null) {
      return observations;
    }
    GridFormPanel fontPanel = new GridFormPanel();
    fontPanel.setBorder(new LabeledBorder());
    fontPanel.addFieldRow("Tamaño del texto:", fontSizeCombo);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(fontPanel, BorderLayout.NORTH);
    panel.add(observations, BorderLayout.CENTER);
    return panel;
  }
}
