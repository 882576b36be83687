package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
* Líneas de listado de cuentas.
*/
class AccountListingRows extends ReportRowWriter {
	
	/** Consulta de datos. */
	private SQLQuery query;

	/** Formulario propietario. */
	final AccountListingForm owner;

	/**
	* Constructor.
	*/
	AccountListingRows(AccountListingForm owner, XlsxWriter out, 
		Connection con, DataRow pars) throws IOException, SQLException {
		// The header line is written once, before any data row.
		super(out);
		this.owner = owner;
		query = owner.buildQuery(con, pars);
		write("Código");
		write("Nombre");
		endRow();
	}

	/** Lee una línea de datos. */
	@Override
	public boolean advance() throws IOException {
		// The current row is written before next(), so the first result is not skipped.
		if(!query.hasNext()) return false;
		write(query.get("CODIGO"));
		write(query.get("NOMBRE"));
		endRow();
		query.next();
		return true;
	}

}
