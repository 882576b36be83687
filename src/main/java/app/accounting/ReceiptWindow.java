/*
 * Hosts the receipt form and builds the receipt list dialog over RECIBOS, with client names and
 * currency symbols joined in from related tables.
 */
package app.accounting;

public class ReceiptWindow extends FormFrame {
    CompanySettings config;

    public ReceiptWindow(ApplicationWindow mainWindow, CompanySettings config) {
        super(mainWindow);
        // config must be set before the form is created, because ReceiptForm reads owner.config in
        // its constructor.
        this.config = config;
        new ReceiptForm(this);
    }

    public static QueryDialog buildReceiptList(ApplicationWindow mainWindow, CompanySettings config) {
        // The list is keyed by CODIGO. Each column's last argument is a comma-separated column
        // list ending in CODIGO, used for ordering by that column.
        QueryDialog list = new QueryDialog(mainWindow, "Recibos", "RECIBOS", "CODIGO");
        list.addEditableColumn("DOCUMENTO", "Documento", 20, "DOCUMENTO,CODIGO");
        String keyColumns = "ANYO,SERIE,NUMERO,FECHAVEN,CODIGO";
        list.addColumn("ANYO", "Año", 4, keyColumns);
        list.addEditableColumn("SERIE", "S", 2, keyColumns);
        list.addColumn("NUMERO", "Nº", 6, keyColumns);
        list.addColumn("CLIENTE", "", config.getYearStartLevel(), "CLIENTE,FECHAVEN,CODIGO");
        // Client names come from two joins: CLIENTES as alias C, then CONTACTOS as X on C's TIPO
        // and the client code.
        list.addInputField("CLIENTE", "CODIGO", "CLIENTES C");
        list.addInputField("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
        list.addLookupField("X.NOMBREF", "Cliente", 20);
        list.addSearchField("FECHAVEN", "Vencimiento");
        list.addNumericColumn("IMPORTE", "Importe", 9, 2);
        list.addInputField("C.MONEDA", "CODIGO", "MONEDAS");
        list.addEditableField("MONEDAS.SIMBOLO", "", 3);
        list.selectKey("C.TIPO");
        // C.TIPO is selected above so that this lookup can fill type, code and name together from
        // the CLIENTES search.
        list.addLookup("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("CLIENTES"), new Object[0]);
        return list;
    }
}
