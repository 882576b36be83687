/*
 * Loads the company record matching the current database, caching it and handing it out through
 * fetchRow. It takes a code and a company number from the database name in the connection URL and
 * reads the matching EMPRESAS row on a connection opened for that code. The row is cached after
 * the first load. The loaded flag makes fetchRow return the row once after each load.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Carga la información de la empresa.
 */
public class ConnectedCompanyLoader extends RowTypedSession {
	/**
	 * Set by each loadCompany call and cleared by fetchRow, so fetchRow yields the company only
	 * once per load.
	 */
	private boolean loaded;
	private SQLRow company = null;

	/**
	 * Fixes the columns and SQL types that the loaded EMPRESAS row is read into.
	 */
	private static final SQLRowType companyType = new SQLRowType();
	static {
		companyType.add("CODIGO", Types.INTEGER);
		companyType.add("NOMBRE", Types.CHAR);
		companyType.add("DNICIF", Types.CHAR);
		companyType.add("CODPAIS", Types.CHAR);
		companyType.add("DOMICILIO", Types.CHAR);
		companyType.add("DOMICILIO2", Types.CHAR);
		companyType.add("CPOSTAL", Types.CHAR);
		companyType.add("POBLACION", Types.CHAR);
		companyType.add("PROVINCIA", Types.CHAR);
		companyType.add("TELEFONOS", Types.CHAR);
		companyType.add("FACETIPO", Types.CHAR);
	}

	public ConnectedCompanyLoader() {
		setRowType(companyType);
	}

	@Override
	public void processArray(XArray row) throws SQLException {
		assert row.isEmpty();
		loadCompany();
	}

	public SQLRow loadCompany() throws SQLException {
		// Once cached, later calls skip the lookup but still re-arm fetchRow.
		if (company != null) {
			loaded = true;
			return company;
		}
		// El nombre de la base de datos lleva delante el código y al final la empresa, separados por '_'
		String database = getConnection().getMetaData().getURL();
		database = database.substring(database.lastIndexOf('/') + 1);
		// Example: a URL ending in "/conta_2023_7" gives code "conta" and company 7, matching the
		// names built by CompanyCopier. A name with no '_' makes substring throw, and a
		// non-numeric tail makes parseInt throw.
		String code = database.substring(0, database.indexOf('_'));
		Integer company = Integer.parseInt(database.substring(database.lastIndexOf('_') + 1));

		try (Connection connection = openConnection(code);
				PreparedStatement statement = connection.prepareStatement("SELECT * FROM EMPRESAS WHERE CODIGO=?")) {
			statement.setObject(1, company);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			SQLRow row = newRowOf(companyType);
			row.set(resultSet);
			// The local Integer company shadows the field, so the cache has to be written through
			// this.
			this.company = row;
			loaded = true;
			return row;
		}
	}

	@Override
	public SQLRow fetchRow() {
		boolean loaded = this.loaded;
		this.loaded = false;
		return loaded ? company : null;
	}
}
