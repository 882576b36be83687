package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Proceso de impresión de recibos: el formato (RemittanceLayout) se prepara con la fila de
 * FORRECIBOS y ReceiptPrintPage reparte los recibos en las filas de cada página.
 */
class ReceiptPrintJob extends ReportTask {

    final ReceiptPrintMenu menu;
    final RemittanceLayout settings;
    /** Copias de cada recibo; al menos una. */
    final int copies;
    /** Recibos impresos hasta ahora. */
    int pagesPrinted;
    private Rectangle device;

    ReceiptPrintJob(ReceiptPrintMenu menu, DataRow av, Dimension pageSize, Insets margins, DataRow format) {
        super(menu, av, pageSize, margins);
        this.menu = menu;
        Integer n = (Integer) av.getValueByName("COPIAS");
        // A missing, zero or negative COPIAS value falls back to one copy.
        copies = n == null || n < 1 ? 1 : n;
        settings = new RemittanceLayout(this, format);
    }

    /** Área de la página en la que se colocan las filas de recibos. */
    Rectangle getDevice() {
        return device;
    }

    @Override
    public PageSource createPages(Rectangle rect, Connection con, DataRow av) throws SQLException {
        // device is set only here, so getDevice returns null until createPages has run.
        device = rect;
        return new ReceiptPrintPage(this, rect, con, av);
    }
}
