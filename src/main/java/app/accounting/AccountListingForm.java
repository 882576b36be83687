package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/** 
* Listado de las cuentas con su código y nombre. Se puede ordenar alfabéticamente y separar
* las páginas por grupo.
*/
public class AccountListingForm extends ReportJob {

	/** Tamaño de los códigos de cuentas. */
	int codeLength;

//[public section]------------------------------------------------------------------------------

	/** Constructor. */
	public AccountListingForm(ApplicationWindow bg, CompanySettings size) {
		// Without company settings the code length defaults to 4.
		super(bg, "Listado de cuentas");
		this.codeLength = size == null? 4 : size.getMovementLevel();
		new AccountListingDialog(this);
	}
	
	/** Constructor. */
	public AccountListingForm(ApplicationWindow bg){
		this(bg, null);
	}
	
//[forced]--------------------------------------------------------------------------------------
	
	/** Crea una página del informe. */
	@Override
	public PageSource createPage(Rectangle size, Connection con, DataRow pars)
	throws SQLException {
		// Both the page source and the row reader build their own query through buildQuery.
		return new AccountListingPages(this, size, con, pars);
	}

	/** Crea un lector de líneas del informe. */	
	@Override
	public ReportRowWriter createDataReader(XlsxWriter cursor, Connection con, DataRow pars)
	throws IOException, SQLException {
		return new AccountListingRows(this, cursor, con, pars);
	}

//[package]-------------------------------------------------------------------------------------

	/** Crea una consulta en la tabla de cuentas. */
	SQLQuery buildQuery(Connection con, DataRow pars) throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("SELECT CODIGO,NOMBRE FROM CUENTAS");
		ArrayList orderBy = new ArrayList();
		ArrayList index = new ArrayList();

		// Se establece el intervalo:

		boolean flag = !pars.isNullByName("DESDE") || !pars.isNullByName("HASTA");

		// Se selecciona por nivel:

		if(!pars.isNullByName("NIVEL")){
			// With alphabetical order and a range, the level becomes a WHERE condition. Otherwise
			// it leads the ORDER BY and goes into the INDEX clause.
			if(pars.getBooleanByName("ALFABETICO") && flag)
				b.append(" WHERE NIVEL=" + pars.getValueByName("NIVEL"));
			else {
				orderBy.add("NIVEL");
				index.add("NIVEL=" + pars.getValueByName("NIVEL"));
			}
		}

		// Se ordena por nombre:

		if(pars.getBooleanByName("ALFABETICO"))
			orderBy.add("NOMBRE");
		// CODIGO is always the last ordering key, so ORDER BY and INDEX are always emitted.
		orderBy.add("CODIGO");

		// Se filtra:

		if(flag){
			// Both bounds are inclusive, as bd4's INDEX > and < take the bound itself. For example,
			// DESDE 100 and HASTA 200 list the codes from '100' to '200', as string comparisons.
			if(!pars.isNullByName("DESDE"))
				index.add("CODIGO>'" + pars.getValueByName("DESDE") + "'");
			if(!pars.isNullByName("HASTA"))
				index.add("CODIGO<'" + pars.getValueByName("HASTA") + "'");
		}

		// Se construye la sentencia:

		if(orderBy.size() > 0) {
			b.append(" ORDER BY " + lib.util.TextUtil.join(orderBy));
			if(index.size() > 0)
				b.append(" INDEX " + lib.util.TextUtil.join(index));
		}

		// Se ejecuta la consulta:

		SQLQuery query = new SQLQuery(con, b.toString());
		// The query runs here, and the caller receives it already positioned for hasNext.
		query.run();
		return query;
	}

}
