/*
 * Edits letter-format records in the FORCOBROSCARTA table. The constructor binds each field object
 * to a column, registers the key, search columns, lookups and required fields, sets defaults, and
 * then lays out a tabbed Swing form. That order means every field already exists and is bound
 * before buildForm places it on screen. The same component instances serve as both the column
 * binding and the visible widget, so the layout and the record share state.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class CollectionLetterForm extends FormTab {

    /**
     * code, logo and letterhead are two-digit integer fields. logoLookup and letterheadLookup are
     * not bound in bindFields; setKeyAndLookups pairs them with logo and letterhead against
     * LOGOTIPOS and MEMBRETES.
     */
    private ValidatedTextField code = new IntegerField(2);
    private ValidatedTextField name = new ValidatedTextField(40);
    private ValidatedTextField logo = new IntegerField(2);
    private ValidatedTextField logoLookup = new ValidatedTextField(40);
    private ValidatedTextField letterhead = new IntegerField(2);
    private ValidatedTextField letterheadLookup = new ValidatedTextField(40);

    /**
     * These caption fields get text defaults in setDefaults. language is two characters wide and
     * defaults to "es".
     */
    private ValidatedTextField date = new ValidatedTextField(30);
    private ValidatedTextField locality = new ValidatedTextField(30);
    private ValidatedTextField total = new ValidatedTextField(30);
    private ValidatedTextField page = new ValidatedTextField(30);
    private ValidatedTextField document = new ValidatedTextField(30);
    private ValidatedTextField documentDate = new ValidatedTextField(30);
    private ValidatedTextField dueDate = new ValidatedTextField(30);
    private ValidatedTextField amount = new ValidatedTextField(30);
    private ValidatedTextField status = new ValidatedTextField(30);
    private ValidatedTextField language = new ValidatedTextField(2);
    private ValidatedTextField dateFormat = new ValidatedTextField(30);
    private ValidatedTextField effectDateFormat = new ValidatedTextField(30);
    private MultiLineField text = new MultiLineField();
    private MultiLineField footerOne = new MultiLineField();
    private MultiLineField footerTwo = new MultiLineField();
    /**
     * The group stores a boolean: the "Coma" item maps to true, "Punto" to false, and setDefaults
     * selects true.
     */
    private OptionGroup commaDecimal = new OptionGroup(false);
    private ValidatedTextField printer = new ValidatedTextField(30);
    /**
     * Margins are whole numbers of up to three digits. They are shown in millimetres, and their
     * defaults come from PageUnits converted per side.
     */
    private ValidatedTextField marginTop = new IntegerField(3, false);
    private ValidatedTextField marginLeft = new IntegerField(3, false);
    private ValidatedTextField marginBottom = new IntegerField(3, false);
    private ValidatedTextField marginRight = new IntegerField(3, false);
    private ObjectCheckBox duplex = new ObjectCheckBox("Dúplex");
    private ObjectCheckBox colorLogo = new ObjectCheckBox("Logotipo en color");

    final CollectionLetterWindow parent;

    CollectionLetterForm(CollectionLetterWindow parent) {
        super(parent, "FORCOBROSCARTA", "Formatos de cartas de cobros");
        this.parent = parent;
        // The items are added before bindFields binds the group to COMADECIMAL and before
        // setDefaults selects true.
        commaDecimal.refresh();
        commaDecimal.addItem("Coma", true);
        commaDecimal.addItem("Punto", false);
        bindFields(getRecord());
        setKeyAndLookups();
        setDefaults();
        getContentContainer().add(buildForm());
    }

    /**
     * Fields missing from this list, such as logoLookup and letterheadLookup, are not tied to any
     * column of the record.
     */
    private void bindFields(DataRow r) {
        r.setColumn("CODIGO", code);
        r.setColumn("NOMBRE", name);
        r.setColumn("FECHA", date);
        r.setColumn("LOCALIDAD", locality);
        r.setColumn("TOTAL", total);
        r.setColumn("PAGINA", page);
        r.setColumn("TEXTO", text);
        r.setColumn("DOCUMENTO", document);
        r.setColumn("FECHADOC", documentDate);
        r.setColumn("FECHAVEN", dueDate);
        r.setColumn("IMPORTE", amount);
        r.setColumn("SITUACION", status);
        r.setColumn("LOGOTIPO", logo);
        r.setColumn("MEMBRETE", letterhead);
        r.setColumn("LENGUAJE", language);
        r.setColumn("FFECHA", dateFormat);
        r.setColumn("FFECHAEF", effectDateFormat);
        r.setColumn("COMADECIMAL", commaDecimal);
        r.setColumn("PIE1", footerOne);
        r.setColumn("PIE2", footerTwo);
        r.setColumn("IMPRESORA", printer);
        r.setColumn("DUPLEX", duplex);
        r.setColumn("PAGMARSUP", marginTop);
        r.setColumn("PAGMARIZQ", marginLeft);
        r.setColumn("PAGMARINF", marginBottom);
        r.setColumn("PAGMARDER", marginRight);
        r.setColumn("COLORORG", colorLogo);
    }

    private void setKeyAndLookups() {
        // CODIGO is the primary key and, together with NOMBRE, one of the two search columns.
        setPrimaryKey("CODIGO");
        addSearchColumn("CODIGO");
        addSearchColumn("NOMBRE");
        addKeyLookupPair(logo, logoLookup, "LOGOTIPOS", "Logotipo");
        addKeyLookupPair(letterhead, letterheadLookup, "MEMBRETES", "Membrete");
        // A record needs name, locality and text filled in to pass these checks.
        requireField(name, "Nombre");
        requireField(locality, "Localidad");
        requireField(text, "Texto");
    }

    private void setDefaults() {
        setFieldDefault(date, "Fecha");
        setFieldDefault(total, "Total");
        setFieldDefault(page, "Página");
        setFieldDefault(document, "Documento");
        setFieldDefault(documentDate, "Fecha de documento");
        setFieldDefault(dueDate, "Fecha de vencimiento");
        setFieldDefault(amount, "Importe");
        setFieldDefault(status, "Situación");
        setFieldDefault(language, "es");
        setFieldDefault(dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
        setFieldDefault(effectDateFormat, "dd-MM-yyyy");
        setFieldDefault(commaDecimal, true);
        // The default margins are read once as Insets and converted side by side, so each of the
        // four fields gets its own default in millimetres.
        Insets i = PageUnits.getMargins();
        setFieldDefault(marginTop, PageUnits.toMillimetres(i.top));
        setFieldDefault(marginLeft, PageUnits.toMillimetres(i.left));
        setFieldDefault(marginBottom, PageUnits.toMillimetres(i.bottom));
        setFieldDefault(marginRight, PageUnits.toMillimetres(i.right));
        setFieldDefault(colorLogo, true);
    }

    /**
     * Holds code and name and is placed above the tabs by buildForm, so it stays visible whichever
     * tab is selected.
     */
    private GridFormPanel buildHeaderPanel() {
        GridFormPanel p = new GridFormPanel();
        p.setBorder(new LabeledBorder());
        p.addCompactField("Código:", code);
        p.addCompactField("  Nombre:", name);
        return p;
    }

    /**
     * Two lookup rows come first, then a gap of 4, the four page captions, another gap and the
     * five document captions.
     */
    private GridFormPanel buildDataTab() {
        GridFormPanel p = new GridFormPanel();
        p.setBorder(new LabeledBorder());
        p.addLookupFields("Logotipo:", logo, logoLookup);
        p.addLookupFields("Membrete:", letterhead, letterheadLookup);
        p.addGap(4);
        p.addFieldRow("Fecha:", date);
        p.addFieldRow("Localidad:", locality);
        p.addFieldRow("Total:", total);
        p.addFieldRow("Página:", page);
        p.addGap(4);
        p.addFieldRow("Documento:", document);
        p.addFieldRow("Fecha de documento:", documentDate);
        p.addFieldRow("Fecha de vencimiento:", dueDate);
        p.addFieldRow("Importe:", amount);
        p.addFieldRow("Situación:", status);
        return p;
    }

    /**
     * Four bordered panels are stacked in a LinearPanel: printer and duplex, margins,
     * localisation, and the colour-logo check box. Only the last one is added with the extra
     * argument 1.
     */
    private JPanel buildMarginsTab() {
        GridFormPanel p = new GridFormPanel();
        p.setBorder(new LabeledBorder());
        p.addFieldRow("Impresora por defecto:", printer);
        p.addComponent(duplex);
        GridFormPanel p2 = new GridFormPanel();
        p2.setBorder(new LabeledBorder("Márgenes (milímetros)"));
        p2.addCompactField("Superior:", marginTop);
        p2.addCompactField(" Inferior:", marginBottom);
        p2.addCompactField(" Izquierdo:", marginLeft);
        p2.addCompactField(" Derecho:", marginRight);
        GridFormPanel p3 = new GridFormPanel();
        p3.setBorder(new LabeledBorder("Localización"));
        p3.addFieldRow("Lenguaje:", language);
        p3.addFieldRow("Formato de fecha:", dateFormat);
        p3.addFieldRow("Formato de fecha de efectos:", effectDateFormat);
        p3.addFieldRow("Coma decimal:", commaDecimal);
        GridFormPanel p4 = new GridFormPanel();
        p4.setBorder(new LabeledBorder());
        p4.addComponentRow(colorLogo);
        LinearPanel pp = new LinearPanel(true);
        pp.add(p);
        pp.add(p2);
        pp.add(p3);
        pp.add(p4, 1);
        return pp;
    }

    /**
     * Each footer sits in a BorderLayout panel with its label at the north. The two panels share a
     * SplitPane with a resize weight of 0.5.
     */
    private JComponent buildFootersTab() {
        JPanel p1 = new JPanel(new BorderLayout());
        p1.setBorder(new LabeledBorder());
        p1.add(new JLabel("Pie 1:"), BorderLayout.NORTH);
        p1.add(footerOne, BorderLayout.CENTER);
        JPanel p2 = new JPanel(new BorderLayout());
        p2.setBorder(new LabeledBorder());
        p2.add(new JLabel("Pie 2:"), BorderLayout.NORTH);
        p2.add(footerTwo, BorderLayout.CENTER);
        SplitPane s = new SplitPane(true, p1, p2);
        s.setResizeWeight(.5);
        return s;
    }

    /**
     * Builds four tabs and puts the header panel to the north of them. The text field itself is
     * used as the "Texto" tab instead of being wrapped in a panel.
     */
    private JComponent buildForm() {
        TabbedPane t = new TabbedPane();
        t.addTab("Datos", buildDataTab());
        t.addTab("Márgenes y localización", buildMarginsTab());
        t.addTab("Pies", buildFootersTab());
        t.addTab("Texto", text);
        JPanel p = new JPanel(new BorderLayout());
        p.add(buildHeaderPanel(), BorderLayout.NORTH);
        p.add(t, BorderLayout.CENTER);
        return p;
    }
}
