package app.accounting;

/**
 * Listado de sumas de imputaciones contables para un rango de cuentas.
 */
@SuppressWarnings("serial")
public class ImputationSumsReport
		extends ReportJob
{
	/**
	 * Parametros del ejercicio.
	 */
	CompanySettings exercise;

	/**
	 * Crear ventana principal del listado.
	 *
	 * @param owner    Ventana principal.
	 * @param exercise Parametros del ejercicio.
	 */
	public ImputationSumsReport(
		ApplicationWindow owner, CompanySettings exercise)
	{
		super(owner, "Listado de sumas de imputaciones");
		this.exercise = exercise;
		// The input panel is opened as soon as the report is built.
		new ImputationSumsPanel(this);
	}

	/**
	 * Crear tarea para ejecutar la consulta.
	 * @param data Datos para filtrar registros.
	 * @return Nueva tarea de consulta.
	 */
	@Override
	public ReportTask createTask(DataRow data)
	{
		// Called for each run with the values the panel collected.
		return new ImputationSumsQuery(this, data);
	}
}
