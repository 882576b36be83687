package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Tarea de consulta de sumas de imputaciones contables.
 */
class ImputationSumsQuery
    extends ReportTask
{
	final ImputationSumsReport owner;

	public ImputationSumsQuery(ImputationSumsReport owner, DataRow data)
	{
		super(owner, data);
		this.owner = owner;
	}

    /**
     * Crear sentencia de consulta de listado de sumas de imputaciones.
     * @param connection Conexión a la base de datos.
     * @param data Datos de entrada (parámetros).
     * @return Nueva sentencia de consulta.
     * @throws SQLException Si falla.
     */
	@Override
	public SQLQuery createQuery(Connection connection, DataRow data)
	    throws SQLException
	{
		// The six values are passed in this order as one array parameter; INF_IMPUTACIONES relies
		// on the position of each value.
		XArray parameters = new XArray();
		parameters.add(data.getValueByName("IMPUTACION"));
		parameters.add(data.getValueByName("CUENTAINI"));
		parameters.add(data.getValueByName("CUENTAFIN"));
		parameters.add(data.getValueByName("NIVEL"));
		parameters.add(data.getValueByName("FECHAINI"));
		parameters.add(data.getValueByName("FECHAFIN"));
		SQLQuery query = new SQLQuery(connection, "CALL INF_IMPUTACIONES (?)");
		// The query is stored on the task so the pages and the data source read the same query.
		setQuery(query);
		query.set(1, parameters);
		return query;
	}

    /**
     * Crear tarea para imprimir el listado de sumas de imputaciones.
     * @param pageSize Tamaño de página.
     * @param connection Conexión a la base de datos.
     * @param data Datos de entrada.
     * @return Nueva tarea para mostrar páginas.
     * @throws SQLException Si falla.
     */
	@Override
	public PageSource createPages(Rectangle pageSize, Connection connection,
		DataRow data)
		throws SQLException
	{
		return new ImputationSumsPage(this, pageSize, data);
	}

    /**
     * Crear lector de datos de imputaciones contables.
     * @param printer Destino de la salida.
     * @param connection Conexión a la base de datos.
     * @param data Filtro de registros de entrada.
     * @return Nuevo lector de datos.
     * @throws IOException Si falla E/S.
     * @throws SQLException Si falla SQL.
     */
	@Override
	public ReportRowWriter readRecords(XlsxWriter writer,
		Connection connection, DataRow data)
		throws IOException, SQLException
	{
		// The writer gets a flat tabular export and does not use the page layout.
		return new ImputationSumsDataSource(this, writer);
	}
}
