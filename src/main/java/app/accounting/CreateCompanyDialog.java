package app.accounting;

/**
 * Proceso de creación de una empresa y de su primer ejercicio (procedimiento CREAR_EMPRESA). Con
 * la contabilidad activa se piden el nivel de movimiento y las fechas; si no, sólo el año.
 */
public class CreateCompanyDialog extends BaseAction {

  final boolean editable;
  final String procedure;

  public CreateCompanyDialog(ApplicationWindow owner, boolean editable, String procedure) {
    super(owner, "Crear empresa");
    this.editable = editable;
    this.procedure = procedure;
    // editable and procedure are set first because the frame reads them in its constructor.
    new CompanyCreateFrame(this);
  }
}
