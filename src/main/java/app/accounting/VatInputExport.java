package app.accounting;

/**
 * Exporta a una carpeta los documentos de las facturas de IVA soportado (procedimiento GET_DOCIVA).
 */
public class VatInputExport extends VatOutputExport {

  public VatInputExport(ApplicationWindow window, CompanySettings settings) {
    // "SOP" selects the received-invoice book. It is the first export id and brings the
    // Proveedores and Acreedores options.
    super(window, settings, "SOP", "IVA soportado - Exportación de documentos");
  }
}
