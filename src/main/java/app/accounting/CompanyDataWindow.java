package app.accounting;

/**
 * Proceso que modifica los datos de la empresa actual (tabla EMPRESAS de la base de datos
 * principal) desde la contabilidad.
 */
public class CompanyDataWindow extends BaseAction {

  final AccountingFrame frame;
  final DataRow company;

  public CompanyDataWindow(AccountingFrame frame, DataRow company) {
    super(frame, "Datos de la empresa");
    this.frame = frame;
    this.company = company;
    // company is assigned first because CompanyDataFrame reads it in its constructor.
    new CompanyDataFrame(this);
  }
}
