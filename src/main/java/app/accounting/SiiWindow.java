/*
 * Frame for SII sends. It creates the send form, then the two VAT grids on SIIIVAREP and
 * SIIIVASOP, and only then lays out the form. createSiiGrid builds the search grid over SIIENVIOS.
 */
package app.accounting;

public class SiiWindow extends FormFrame {
    SiiSendForm sentForm;
    ShipmentPanel outputVatPanel;
    ShipmentPanel inputVatPanel;

    public SiiWindow(ApplicationWindow mainWindow) {
        super(mainWindow);
        this.setResizable(true);
        this.sentForm = new SiiSendForm(this);
        this.outputVatPanel = new ShipmentPanel(this, "SIIIVAREP", "IVA repercutido");
        this.inputVatPanel = new ShipmentPanel(this, "SIIIVASOP", "IVA soportado");
        // Layout comes last because it reads both VAT panels from this window.
        this.sentForm.buildLayout();
    }

    public static QueryDialog createSiiGrid(ApplicationWindow mainWindow) {
        QueryDialog grid = new QueryDialog(mainWindow, "Envíos SII", "SIIENVIOS", "CODIGO");
        grid.addColumn("CODIGO", "Código", 6, "CODIGO");
        grid.addLookupField("NOMBRE", "Nombre", 30);
        grid.addRelatedColumn("FECHA", "Fecha", "FECHA,CODIGO");
        grid.addPlainField("HORA", "Hora");
        grid.addEditableField("ESTADO", "Estado", 21);
        return grid;
    }
}
