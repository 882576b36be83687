/*
 * Collects the parameters of the yearly VAT evolution report: year, chart colours, VAT type,
 * whether VAT is included, comparison with the previous year, and title. The type selector chooses
 * between output ("R") and input ("S") VAT; its listener shows the matching series filter card and
 * resets the title. The fields are bound to record columns, and the form sits above the filter
 * cards and the report panel. resetRecord also resets both filter panels, which are not record
 * columns.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.CardLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

import lib.util.ValueHolder;

class VatEvolutionDialog extends ReportWindow {
    /**
     * Holds the report's two series filter panels, one card each, named "R" and "S".
     */
    private JPanel cards = new JPanel(new java.awt.CardLayout());

    private IntegerField year = new IntegerField(
        4, false);

    private OptionGroup type = new OptionGroup(false);

    private ValidatedTextField title = new ValidatedTextField(40);

    private ObjectCheckBox includeVat = new ObjectCheckBox("IVA incluido"),
        compare = new ObjectCheckBox("Comparar con el ejercicio anterior");

    private ColorField debitColor = new ColorField(),
        creditColor = new ColorField();

    final VatEvolutionReport report;

    public VatEvolutionDialog(VatEvolutionReport report) {
        super(report);
        this.report = report;
        setResizable(true);
        initFields();
        bindFields();
        buildLayout();
    }

    private void initFields() {
        type.refresh();
        type.addItem("Repercutido", "R");
        type.addItem("Soportado", "S");
        // The listener needs a selected value of "R" or "S": a null value would make the switch in
        // titleFor throw, and any other value raises an AssertionError.
        type.addChangeListener((ChangeEvent ev) -> {
            CardLayout layout = (CardLayout) cards.getLayout();
            String value = (String) type.getObject();
            // Card names equal the type values, "R" and "S", as added in buildLayout.
            layout.show(cards, value);
            // Each type change overwrites the title, replacing any text the user typed.
            title.setText(titleFor(value));
        });
    }

    private String titleFor(String value) {
        String title = null;
        switch (value) {
        case "R":
            title = "IVA repercutido - Evoluci\u00f3n anual";
            break;
        case "S":
            title = "IVA soportado - Evoluci\u00f3n anual";
            break;
        default:
            throw new AssertionError();
        }
        return title;
    }

    /**
     * Gives the default title for whichever type is selected at the moment it is called.
     */
    private String defaultTitle() {
        return titleFor((String) type.getObject());
    }

    private void bindFields() {
        DataRow ds = getRecord();
        ds.setColumn("ANYO", year);
        ds.setColumn("TIPOIVA", type);
        ds.setColumn("IVAINCL", includeVat);
        ds.setColumn("ANTERIOR", compare);
        ds.setColumn("COLORSAL", debitColor);
        ds.setColumn("COLORANT", creditColor);
        ds.setColumn("TITULO", title);
        setDefaultValue(year, report.fiscalCalendar.getStartDays());
        storeValue(debitColor, new Color(0xbf, 0xdf, 0xff)
            .getRGB());
        storeValue(creditColor, new Color(0xff, 0xdf, 0xbf)
            .getRGB());
        // The method reference is cast to ValueHolder so that the default is computed when it is
        // applied, not now, and therefore follows the selected type.
        setDefaultValue(title, (ValueHolder) this::defaultTitle);
        addExtraValue(debitColor);
        addExtraValue(creditColor);
    }

    private void buildLayout() {
        GridFormPanel fieldForm = new GridFormPanel();
        fieldForm.setBorder(new LabeledBorder());
        fieldForm.addFieldRow("A\u00f1o:", year);
        fieldForm.addLabeledComponent("  Color:", debitColor);
        fieldForm.addLabeledComponent("  Anterior:", creditColor);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("Tipo IVA:", type);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("", includeVat);
        fieldForm.addFieldRow("", compare);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("T\u00edtulo:", title);
        // The card names must match the type values, because the listener shows the card named by
        // the value.
        cards.add(report.issuedSeries, "R");
        cards.add(report.receivedSeries, "S");
        getContentPane().add(fieldForm, "North");
        getContentPane().add(cards, "Center");
        getContentPane().add(report.createPanel(true), "South");
    }

    /**
     * The series filters hold state outside the record, so they are reset along with it.
     */
    @Override
    public void resetRecord() throws SQLException, EOFException, FileNotFoundException,
        InterruptedIOException, UnsupportedEncodingException, SocketException {
        super.resetRecord();
        report.issuedSeries.reset();
        report.receivedSeries.reset();
    }

}
