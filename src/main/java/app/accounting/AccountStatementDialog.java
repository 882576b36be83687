/*
 * Collects the parameters of the account statement report: an account range or up to twelve
 * individual accounts, a date range, printing options and page settings. The constructor creates
 * the widgets. initFields then fills the twelve selection rows and links the two highlight boxes,
 * bindColumns maps every widget to a record column and sets the defaults, and buildLayout places
 * everything on two tabs. The "Seleccionar cuentas individuales" box switches between the range
 * fields on the first tab and the selection list on the second.
 */
package app.accounting;

import java.awt.event.ItemEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import lib.util.ValueHolder;
import lib.util.XDate;

class AccountStatementDialog extends ReportWindow {

    private ValidatedTextField title = new ValidatedTextField(40);

    private DateField reportDate = new DateField();

    private IntegerField startPage = new IntegerField(
        5), leftMargin = new IntegerField(3);

    /**
     * accountFields and accountNameFields are parallel arrays of twelve entries: index i in both
     * belongs to the same selection row, bound to column CUENTAi.
     */
    private ValidatedTextField accountStart, accountStartEnd, accountEnd,
            accountEndEnd, accountFields[], accountNameFields[];

    private DateField dateStart, dateEnd;

    private ObjectCheckBox includeCounterpart, selectAccounts, separatePages,
            includeNotes, includeZeroBalance, includeImputations, docNumber,
            highlightUnbalanced, highlightRed, consolidateGroup;

    private TabbedPane tabs;

    final AccountStatementReport report;

    AccountStatementDialog(AccountStatementReport w) {
        super(w);
        report = w;
        // The range ends are numeric fields sized by the company's movement level.
        accountStart = new NumericField(
            report.fiscalCalendar.getMovementLevel());
        accountStartEnd = new ValidatedTextField(40);
        accountEnd = new NumericField(report.fiscalCalendar.getMovementLevel());
        accountEndEnd = new ValidatedTextField(40);
        // Only the arrays are allocated here; the twelve entries are created in initFields.
        accountFields = new ValidatedTextField[12];
        accountNameFields = new ValidatedTextField[12];
        dateStart = new DateField();
        dateEnd = new DateField();
        includeCounterpart = new ObjectCheckBox("Incluir contrapartida");
        selectAccounts = new ObjectCheckBox("Seleccionar cuentas individuales");
        separatePages = new ObjectCheckBox("Separar p\u00e1ginas por cuenta");
        includeNotes = new ObjectCheckBox("Incluir observaciones apuntes");
        includeZeroBalance = new ObjectCheckBox("Incluir cuentas con saldo 0");
        includeImputations = new ObjectCheckBox("Incluir imputaciones");
        docNumber = new ObjectCheckBox("Indicar n\u00ba de archivo");
        highlightUnbalanced
            = new ObjectCheckBox("Resaltar apuntes sin cuadre ");
        highlightRed = new ObjectCheckBox("en rojo");
        consolidateGroup = new ObjectCheckBox("Consolidar empresas del grupo");
        tabs = new TabbedPane();
        initFields();
        bindColumns();
        buildLayout();
    }

    private void initFields() {
        // The fields must exist before bindColumns binds them and before buildLayout adds them to
        // the form.
        for (int i = 0; i < 12; i++) {
            accountFields[i] = new AccountField(report.fiscalCalendar);
            accountNameFields[i] = new ValidatedTextField(40);
        }
        // "en rojo" only applies when unbalanced entries are highlighted, so it is enabled exactly
        // while that box is checked.
        highlightUnbalanced
            .addChangeListener((ChangeEvent ev) -> {
                highlightRed.setEnabled(highlightUnbalanced.isSelected());
            });
        // The listener only fires on a change, so the initial disabled state has to be set by
        // hand.
        highlightRed.setEnabled(false);
    }

    private void bindColumns() {
        DataRow ds = getRecord();
        ds.setColumn("SELCUENTAS", selectAccounts);
        ds.setColumn("CUENTAINI", accountStart);
        ds.setColumn("CUENTAFIN", accountEnd);
        ds.setColumn("FECHAINI", dateStart);
        ds.setColumn("FECHAFIN", dateEnd);
        ds.setColumn("CONTRAP", includeCounterpart);
        ds.setColumn("SPAGCUE", separatePages);
        ds.setColumn("OBSERV", includeNotes);
        ds.setColumn("SALDOCERO", includeZeroBalance);
        ds.setColumn("IMPUTACION", includeImputations);
        ds.setColumn("DOCASIENTOS", docNumber);
        ds.setColumn("CUADRADO", highlightUnbalanced);
        ds.setColumn("ROJO", highlightRed);
        ds.setColumn("CONSOLIDAR", consolidateGroup);
        ds.setColumn("TITULO", title);
        ds.setColumn("FECHAINF", reportDate);
        ds.setColumn("PAGINI", startPage);
        ds.setColumn("MARGENIZQ", leftMargin);
        // This produces columns CUENTA0 through CUENTA11, one per selection row.
        for (int i = 0; i < 12; i++)
            ds.setColumn("CUENTA" + i, accountFields[i]);
        // Each range end shows its account name from CUENTAS in the paired text field.
        addCodeLookupPair(accountStart, accountStartEnd, "CUENTAS");
        addCodeLookupPair(accountEnd, accountEndEnd, "CUENTAS");
        // Each selection row is registered as a basic account with its name field, passing null
        // for the last argument.
        for (int i = 0; i < 12; i++)
            AccountRegistry.registerBasicAccount(this, accountFields[i], accountNameFields[i], null);
        setDefaultValue(title, report.getTitle());
        setDefaultValue(reportDate, XDate.CURRENT);
        setDefaultValue(startPage, 1);
        // The left margin defaults to the company's getCounter value.
        setDefaultValue(leftMargin, report.fiscalCalendar.getCounter());
        // Counterpart and zero-balance accounts start included.
        storeValue(includeCounterpart, true);
        storeValue(includeZeroBalance, true);
    }

    private void buildLayout() {
        GridFormPanel accountsPanel = new GridFormPanel();
        accountsPanel.setBorder(new LabeledBorder("Cuentas"));
        accountsPanel.addFieldWithExtra("Inicio:", accountStart, accountStartEnd);
        accountsPanel.addFieldWithExtra("Fin:", accountEnd, accountEndEnd);

        GridFormPanel datesPanel = new GridFormPanel();
        datesPanel.setBorder(new LabeledBorder("Fechas"));
        datesPanel.addFieldRow("Inicio:", dateStart);
        datesPanel.addFieldRow("Fin:", dateEnd);

        GridFormPanel optionsPanel = new GridFormPanel();
        optionsPanel.setBorder(new LabeledBorder());
        optionsPanel.addComponentRow(includeCounterpart);
        optionsPanel.addComponentRow(separatePages);
        optionsPanel.addComponentRow(includeNotes);
        optionsPanel.addComponentRow(includeZeroBalance);
        optionsPanel.addComponentRow(includeImputations);
        optionsPanel.addComponentRow(docNumber);
        optionsPanel.addComponentRow(highlightUnbalanced);
        // addComponent rather than addComponentRow keeps "en rojo" after the highlight box instead
        // of on a row of its own.
        optionsPanel.addComponent(highlightRed);
        optionsPanel.addComponentRow(consolidateGroup);

        GridFormPanel pageOptionsPanel = new GridFormPanel();
        pageOptionsPanel.setBorder(new LabeledBorder("Opciones de p\u00e1gina"));
        pageOptionsPanel.addFieldRow("T\u00edtulo:", title);
        pageOptionsPanel.addFieldWithText("Fecha:", reportDate,
            "  P\u00e1gina inicio:");
        pageOptionsPanel.addComponent(startPage);
        pageOptionsPanel.addFieldWithText("Margen:", leftMargin,
            "mil\u00edmetros a la izquierda");

        LinearPanel leftColumnPanel = new LinearPanel(false);
        leftColumnPanel.add(datesPanel);
        leftColumnPanel.add(optionsPanel, 1);

        LinearPanel reportPanel = new LinearPanel(true);
        reportPanel.add(accountsPanel);
        reportPanel.add(leftColumnPanel);
        reportPanel.add(pageOptionsPanel);
        // The report's own panel gets weight 1, so it takes the spare space in the first tab.
        reportPanel.add(report.createPanel(true), 1);

        GridFormPanel selectionPanel = new GridFormPanel();
        selectionPanel.setBorder(new LabeledBorder());
        for (int i = 0; i < 12; i++)
            selectionPanel.addFieldWithExtra("  >>  ", accountFields[i],
                accountNameFields[i]);
        tabs.addTab("Informe", reportPanel);
        tabs.addTab("Selecci\u00f3n de cuentas", selectionPanel);
        // The selection tab stays disabled until individual selection is checked.
        tabs.setEnabledAt(1, false);
        LinearPanel mainPanel = new LinearPanel(true);
        mainPanel.add(selectAccounts);
        mainPanel.add(tabs, 1);
        getContentPane().add(mainPanel);

        // individual account selection replaces the account range
        selectAccounts
            .addItemListener((ItemEvent ev) -> {
                boolean aux = selectAccounts.isSelected();
                if (aux == accountStart.isEnabled()) {
                    accountStart.setEnabled(!aux);
                    accountEnd.setEnabled(!aux);
                    tabs.setEnabledAt(1, aux);
                    tabs.setSelectedIndex(aux ? 1 : 0);
                }
            });
        // Keyboard navigation leaves the last selection field for the start date.
        SwingStyle
            .installKeyNavigation(accountFields[11], new JComponent[]{dateStart});
    }
}
