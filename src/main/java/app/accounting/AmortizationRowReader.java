package app.accounting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import client.jdbc.SQLQuery;

/**
 * Líneas del listado de amortizaciones para la salida a fichero: una cabecera y una línea por
 * ficha de INF_AMORTIZ.
 */
class AmortizationRowReader extends ReportRowWriter {

	/**
	 * COLUMNS and TITLES match by position, 15 entries each. A new column needs its title at the
	 * same index, or the headers shift.
	 */
	private static final String[] COLUMNS = { "TIPO", "CODIGO", "NOMBRE", "METODO", "FECHAADQ", "COSTEINI",
			"BASE", "COEF", "VIDAUTIL", "ACUMULADA", "PENDIENTE", "FECHAFIN", "FIN", "FECHABAJ", "MOTIVOBAJ" };
	private static final String[] TITLES = { "Tipo", "Código", "Nombre", "Método", "Adquisición", "Coste inicial",
			"Base", "Coeficiente", "Vida útil", "Acumulada", "Pendiente", "Fin", "Finalizada", "Baja", "Motivo baja" };

	private final SQLQuery query;

	final AmortizationReport owner;

	AmortizationRowReader(AmortizationReport owner, XlsxWriter out, Connection conn, DataRow params)
			throws IOException, SQLException {
		super(out);
		this.owner = owner;
		query = owner.buildQuery(conn, params);
		// The header row is written once, here, before any call to advance.
		for (String title : TITLES)
			write(title);
		endRow();
	}

	@Override
	public boolean advance() throws IOException {
		// Once the query is used up, no row is written and the caller stops.
		if (!query.hasNext())
			return false;
		for (String column : COLUMNS)
			write(query.get(column));
		endRow();
		// Values are read from the current row first, and only then does the query move on.
		// Swapping these lines would skip the first record.
		query.next();
		return true;
	}
}
