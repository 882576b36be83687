package app.accounting;

import client.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base for VAT reports whose query feeds both the printed listing and the file writer.
 */
public abstract class VatQueryBase extends ReportJob {
	protected final CompanySettings context;

	/**
	 * context provides the company data the writers read, such as tax id, name and VAT settings.
	 */
	protected VatQueryBase(ApplicationWindow mainWindow, CompanySettings context, String jobName) {
		super(mainWindow, jobName);
		this.context = context;
	}

	/**
	 * Prepara y ejecuta la SQLQuery con los datos del modelo.
	 * @param conn Conexión de la base de datos.
	 * @param args Parámetros del informe, entre ellos FECHAINI y FECHAFIN.
	 * @param showDetail true para el listado impreso, false para el fichero.
	 * @return SQLQuery preparada para imprimir o generar la salida.
	 * @throws SQLException
	 */
	@SuppressWarnings("resource")
	protected abstract SQLQuery createQuery(Connection conn, DataRow args, boolean showDetail) throws SQLException;
}
