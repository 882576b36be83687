package app.accounting;

/**
 * Direct debit window: the DOMPAGOS header form above the grid of its promissory notes.
 */
public class DirectDebitDialog extends FormFrame {
    CompanySettings settings;
    DirectDebitView listPanel;
    PromissoryNoteView detailPanel;

    public DirectDebitDialog(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow);
        this.setResizable(true);
        this.settings = settings;
        this.listPanel = new DirectDebitView(this);
        this.detailPanel = new PromissoryNoteView(this);
        // The header lays out the detail grid, so it is resolved once both exist.
        this.listPanel.buildLayout();
    }

    public static QueryDialog buildDebitList(ApplicationWindow mainWindow, CompanySettings config) {
        // Debits are keyed by CODIGO; the bank code joins BANCOS B, and the bank's TIPO and CODIGO
        // join CONTACTOS X for its name.
        QueryDialog list = new QueryDialog(mainWindow, "Domiciliaciones de pagos", "DOMPAGOS", "CODIGO");
        list.addColumn("CODIGO", "Nº", 6, "CODIGO");
        list.addSearchField("FECHA", "Fecha");
        list.addColumn("BANCO", "", config.getYearStartLevel(), "BANCO,CODIGO");
        list.addInputField("BANCO", "CODIGO", "BANCOS B");
        list.addInputField("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
        list.addLookupField("X.NOMBREF", "Banco", 30);
        list.addNumericColumn("TOTAL", "Total", 9, 2);
        list.selectKey("B.TIPO");
        // The bank search fills B.TIPO, BANCO and X.NOMBREF from its TIPO, CODIGO and NOMBREF; no
        // extra arguments are given.
        list.addLookup("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("BANCOS"), new Object[0]);
        return list;
    }
}
