package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Buffer de lectura del listado de sumas de imputaciones.
 */
class ImputationSumsDataSource
    extends ReportRowWriter
{
	/**
	 * Reads the stored query row by row. Header rows (null DEBE) are not written; their code and
	 * name are repeated on each account line that follows.
	 */
	final ImputationSumsQuery owner;

	ImputationSumsDataSource(ImputationSumsQuery owner, XlsxWriter out)
		throws IOException, SQLException
	{
		super(out);
		this.owner = owner;
		// Lanzar consulta e inicializar cabecera:
		SQLQuery query = owner.getQuery();
		// The query is rerun with an empty parameter array, relying on what createQuery has
		// already set.
		query.set(1, new XArray());
		query.run();
		write("Código");
		write("Nombre");
		write("Cuenta");
		write("Título");
		write("Debe");
		write("Haber");
		write("Saldo");
		endRow();
	}

    /**
     * Rellenar nueva línea en el buffer de salida.
     * Si el registro actual es una cabecera (sin Debe), se guardan
     * su código y nombre y se pasa al registro siguiente.
     * @return Si se ha podido leer otro registro.
     * @throws IOException Si falla E/S.
     */
	@Override
	public boolean advance()
		throws IOException
	{
        SQLQuery query = owner.getQuery();
		if (!query.hasNext())
			return false;
        String code = query.getString("CODIGO");
        String name = query.getString("NOMBRE");
		BigDecimal drSum = query.getBigDecimal("DEBE");
		// A header is assumed to be followed by an account row; two headers in a row, or a header
		// at the end, would give a null DEBE when subtracting.
		if (drSum == null)
		{
			// Es una cabecera:
			// Se guardan sus valores...
			pendingCode = code;
			pendingName = name;
			// ...y se pasa a leer la siguiente línea:
			query.next();
            code = query.getString("CODIGO");
            name = query.getString("NOMBRE");
			drSum = query.getBigDecimal("DEBE");
		}
        BigDecimal crSum = query.getBigDecimal("HABER");
		// Sacar la línea de la cuenta:
		write(pendingCode);
		write(pendingName);
		write(code);
		write(name);
		write(drSum);
		write(crSum);
		write(drSum.subtract(crSum));
		endRow();
		query.next();
		return true;
	}

	/**
	 * Código de la cabecera actual.
	 */
	private String pendingCode;
	/**
	 * Nombre de la cabecera actual.
	 */
	private String pendingName;
}
