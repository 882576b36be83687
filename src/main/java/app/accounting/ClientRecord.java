/*
 * Extends the party record for the CLIENTES table with extra client columns, including names
 * looked up in MONEDAS and FORMASPAGO, and with the CLICUBAN bank account whose code is in the
 * client's CUEBAN column. The main row gets that account's IBAN as one string grouped in blocks of
 * four. When the request sets CUENTAS, each of the client's accounts becomes an extra row using
 * the CLICUBAN_ columns of the shared row type. These rows are queued right after the party row
 * and its classification rows, so fetchRow returns them before the client's contact-segment rows.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XMap;

public class ClientRecord extends PartyRecord {

	private SQLQuery bankQuery; // to select from CLICUBAN

	public ClientRecord() {
		super("CLIENTES");
		addColumn("IVA", Types.BIT);
		addColumn("REQUIV", Types.BIT);
		addColumn("MONEDA", Types.INTEGER);
		addAliasedColumn("M.NOMBRE", "MONEDA_NOM", Types.CHAR);
		addColumn("FORMAPAGO", Types.INTEGER);
		addAliasedColumn("F.NOMBRE", "FORMAPAGO_NOM", Types.CHAR);
		addColumn("DFPAGO1", Types.INTEGER);
		addColumn("DFPAGO2", Types.INTEGER);
		addColumn("VACINID1", Types.INTEGER);
		addColumn("VACINIM1", Types.INTEGER);
		addColumn("VACFIND1", Types.INTEGER);
		addColumn("VACFINM1", Types.INTEGER);
		addColumn("VACINID2", Types.INTEGER);
		addColumn("VACINIM2", Types.INTEGER);
		addColumn("VACFIND2", Types.INTEGER);
		addColumn("VACFINM2", Types.INTEGER);

		// IBAN is not in the column map, so fillRow fills it itself from the CB account parts
		// instead of copying a selected column.
		rowType.add("IBAN", Types.CHAR);
		addAliasedColumn("CB.BIC", "BIC", Types.CHAR);

		rowType.add("CLICUBAN_CODIGO", Types.INTEGER);
		rowType.add("CLICUBAN_IBAN", Types.CHAR);
		rowType.add("CLICUBAN_BIC", Types.CHAR);
		rowType.add("CLICUBAN_NOMBRE", Types.CHAR);
		rowType.add("CLICUBAN_DOMICILIO", Types.CHAR);
		rowType.add("CLICUBAN_DOMICILIO2", Types.CHAR);
		rowType.add("CLICUBAN_CPOSTAL", Types.CHAR);
		rowType.add("CLICUBAN_POBLACION", Types.CHAR);
		rowType.add("CLICUBAN_PROVINCIA", Types.CHAR);
		rowType.add("CLICUBAN_PAIS", Types.CHAR);
	}

	@Override
	protected void loadFromMap(XMap map) throws SQLException {
		super.loadFromMap(map);
		// The base has already run the main query at this point; the bank query is only prepared
		// here and is run per client in loadBankAccountRows.
		loadBankAccounts(map);
	}

	private void loadBankAccounts(XMap map) throws SQLException {
		// Without the CUENTAS flag, bankQuery stays null, because close resets it, and no account
		// rows are produced.
		if (map.getBoolean("CUENTAS")) {
			bankQuery = createQuery("SELECT CODIGO,IBAN,ENTIDAD,SUCURSAL,"
					+ "DCONTROL,CUENTA,BIC,NOMBRE,DOMICILIO,DOMICILIO2,"
					+ "CPOSTAL,POBLACION,PROVINCIA,P.NOMBRE FROM CLICUBAN,"
					+ "PAISES P WHERE CODPAIS=P.CODIGO "
					+ "ORDER BY CLIENTE,CODIGO INDEX CLIENTE=?");
		}
	}

	@Override
	protected void buildSelect(XMap map, StringBuilder selectList,
			StringBuilder fromList, StringBuilder whereList) {
		super.buildSelect(map, selectList, fromList, whereList);
		// These account parts bypass the column map; fillRow reads them by their CB. names to
		// build the IBAN.
		selectList.append(",CB.IBAN,CB.ENTIDAD,CB.SUCURSAL");
		selectList.append(",CB.DCONTROL,CB.CUENTA");
		fromList.append(",MONEDAS M,FORMASPAGO F,CLICUBAN CB");
		whereList.append(" AND MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO");
		// Picks, among the CLICUBAN rows of this client, the one whose code equals the client's
		// CUEBAN value.
		whereList.append(" AND CODIGO*=CB.CLIENTE AND CUEBAN*=CB.CODIGO");
	}

	@Override
	protected void processMainRow(SQLQuery query) throws SQLException {
		super.processMainRow(query);
		// fetchRow has already queued the main row and its classification rows, so account rows
		// follow them and still come out before the contact segments that the super call
		// registered.
		loadBankAccountRows(query);
	}

	@Override
	protected void fillRow(SQLQuery query, SQLRow row) {
		super.fillRow(query, row);
		row.set("IBAN", joinGroupedCode(query, "CB.IBAN", "CB.ENTIDAD",
				"CB.SUCURSAL", "CB.DCONTROL", "CB.CUENTA"));
	}

	private void loadBankAccountRows(SQLQuery query) throws SQLException {
		if (bankQuery == null) {
			return;
		}
		// Binds the current party's CODIGO, so this must run before fetchRow advances the main
		// query.
		bankQuery.set(1, query.get("CODIGO"));
		bankQuery.run();
		while (bankQuery.hasNext()) {
			String iban = joinGroupedCode(bankQuery, "IBAN", "ENTIDAD",
					"SUCURSAL", "DCONTROL", "CUENTA");
			SQLRow row = newRow();
			row.set("CLICUBAN_CODIGO", bankQuery, "CODIGO");
			row.set("CLICUBAN_IBAN", iban);
			row.set("CLICUBAN_BIC", bankQuery, "BIC");
			row.set("CLICUBAN_NOMBRE", bankQuery, "NOMBRE");
			row.set("CLICUBAN_DOMICILIO", bankQuery, "DOMICILIO");
			row.set("CLICUBAN_DOMICILIO2", bankQuery, "DOMICILIO2");
			row.set("CLICUBAN_CPOSTAL", bankQuery, "CPOSTAL");
			row.set("CLICUBAN_POBLACION", bankQuery, "POBLACION");
			row.set("CLICUBAN_PROVINCIA", bankQuery, "PROVINCIA");
			row.set("CLICUBAN_PAIS", bankQuery, "P.NOMBRE");
			addRow(row);
			// The cursor advances only after the row is queued; the loop ends when there is no
			// current row.
			bankQuery.next();
		}
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeQuietly(bankQuery);
		// Nulled so that a later processArray without CUENTAS, which starts with close(), does not
		// reuse this query.
		bankQuery = null;
	}

}
