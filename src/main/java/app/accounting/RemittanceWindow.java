/*
 * Hosts the remittance form together with its effects view, and builds the remittance list. Both
 * views take this window as their owner. The list shows each remittance with its bank, a total
 * computed from three stored amounts, and a flag derived from one of them.
 */
package app.accounting;

import java.util.function.Function;

public class RemittanceWindow extends FormFrame {
    CompanySettings config;
    RemittanceForm mainView;
    RemittanceEffects sideView;

    public RemittanceWindow(ApplicationWindow mainWindow, CompanySettings config) {
        super(mainWindow);
        this.setResizable(true);
        this.config = config;
        this.mainView = new RemittanceForm(this);
        this.sideView = new RemittanceEffects(this);
        // The layout is built only after sideView exists, since it places the effects table.
        this.mainView.buildLayout();
    }

    /**
     * Builds the list over REMESAS keyed by CODIGO, with the bank name joined through BANCOS and
     * CONTACTOS.
     */
    public static QueryDialog buildRemittanceList(ApplicationWindow mainWindow, CompanySettings config) {
        QueryDialog list = new QueryDialog(mainWindow, "Remesas", "REMESAS", "CODIGO");
        list.addColumn("CODIGO", "Nº", 6, "CODIGO");
        list.addSearchField("FECHA", "Fecha");
        list.addColumn("BANCO", "", config.getYearStartLevel(), "BANCO,CODIGO");
        list.addInputField("BANCO", "CODIGO", "BANCOS B");
        list.addInputField("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
        list.addLookupField("X.NOMBREF", "Bancos", 30);
        list.addEditableField("TIPO", "T", 1);
        // selectKey adds TOTALC, TOTPAG and TOTIMP to the query without showing them, so the two
        // function columns below can read them from each row.
        list.selectKey("TOTALC");
        list.selectKey("TOTPAG");
        list.selectKey("TOTIMP");
        // Total is the sum of the three stored amounts, for example 100.00 + 20.00 + 5.50 =
        // 125.50. It calls add on each getDecimal result, so it relies on all three being
        // non-null.
        list.addSizedFunctionColumn("Total", 9, 2, (Function<DataRow, Object>)(row) -> {
            return row.getDecimal("TOTALC").add(row.getDecimal("TOTPAG")).add(row.getDecimal("TOTIMP"));
        });
        // The unlabelled field is true when TOTALC is non-zero in either sign. For example, -3.00
        // gives true and 0.00 gives false.
        list.addFunctionField("", (Function<DataRow, Object>)(row) -> {
            return row.getDecimal("TOTALC").signum() != 0;
        });
        list.selectKey("B.TIPO");
        // The bank lookup uses the BancosRiesgos search and fills type, code and name at once.
        // This is why B.TIPO is selected just above.
        list.addLookup("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("BancosRiesgos"), new Object[0]);
        return list;
    }
}
