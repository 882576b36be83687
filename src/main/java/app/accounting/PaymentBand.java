package app.accounting;

/**
 * Banda de la forma de pago de la factura: una columna por cada dato que el formato muestra
 * (forma de pago, días de pago, banco), con el rótulo del formato y un reparto igual del ancho.
 */
class PaymentBand extends ReportTable {

    PaymentBand(FontStyle metrics) {
        super(metrics);
    }

    /** Añade el campo con su rótulo; el valor lo pone cada página (InvoicePager). */
    void addField(String name, String caption) {
        // Width -1 leaves the column to its equal share of the band. Top alignment lines up
        // multi-line values.
        addColumn(name, caption, -1, HAlign.LEFT, VerticalAlign.TOP);
    }
}
