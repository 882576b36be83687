/*
 * Party record for PROVEEDORES that adds supplier columns and joins MONEDAS, FORMASPAGO, CONTACTOS
 * and CUENTAS into the main query, so the names for those codes come back in the same row.
 */
package app.accounting;

import java.sql.Types;

import lib.util.XMap;

public class SupplierRecord extends PartyRecord {

	public SupplierRecord() {
		this("PROVEEDORES");
	}

	/**
	 * Lets subclasses pass their own party table while keeping these columns and joins.
	 */
	protected SupplierRecord(String partyType) {
		super(partyType);
		addColumn("IVA", Types.BIT);
		addColumn("MONEDA", Types.INTEGER);
		addAliasedColumn("M.NOMBRE", "MONEDA_NOM", Types.CHAR);
		addColumn("FORMAPAGO", Types.INTEGER);
		addAliasedColumn("F.NOMBRE", "FORMAPAGO_NOM", Types.CHAR);
		addColumn("DFPAGO1", Types.INTEGER);
		addColumn("DFPAGO2", Types.INTEGER);
		addColumn("BANCO", Types.INTEGER);
		addAliasedColumn("B.NOMBREF", "BANCO_NOM", Types.CHAR);
		addColumn("RETCUENTA", Types.CHAR);
		addAliasedColumn("RC.NOMBRE", "RETCUENTA_NOM", Types.CHAR);
		addColumn("RETENCION", Types.DECIMAL);
	}

	@Override
	protected void buildSelect(XMap map, StringBuilder selectList,
			StringBuilder fromList, StringBuilder whereList) {
		super.buildSelect(map, selectList, fromList, whereList);
		fromList.append(",MONEDAS M,FORMASPAGO F,CONTACTOS B,CUENTAS RC");
		whereList.append(" AND MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO");
		// The bank name comes from CONTACTOS rows of type 'B' matched on BANCO, under a second
		// alias of the table already joined as X.
		whereList.append(" AND 'B'*=B.TIPO AND BANCO*=B.CODIGO");
		whereList.append(" AND RETCUENTA*=RC.CODIGO");
	}

}
