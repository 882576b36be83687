/*
 * Reads company bank records from table BANCOS on top of the PartyRecord query, adding IBAN, BIC,
 * RLIMITE, RACTUAL and RDIAS; the select fetches the account parts and fillRow joins them into
 * IBAN.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;

import java.sql.Types;

import lib.util.XMap;

/* BankAccount:
 *
 * Crea una instrucción para leer los bancos de la empresa.
 */
public class BankAccount extends PartyRecord {
	public BankAccount() {
		super("BANCOS");
		rowType.add("IBAN",Types.CHAR);
		addColumn("BIC",Types.CHAR);
		addColumn("RLIMITE",Types.DECIMAL);
		addColumn("RACTUAL",Types.DECIMAL);
		addColumn("RDIAS",Types.INTEGER);
		}
	
	@Override
	protected void buildSelect(XMap M, StringBuilder sql, StringBuilder uel, StringBuilder orderBy) {
		super.buildSelect(M,sql,uel,orderBy);
		// Starts with a comma, so the superclass must already have written a column; these five
		// names must match those read in fillRow.
		sql.append(",IBAN,ENTIDAD,SUCURSAL,DCONTROL,NCUENTA");
	}
	
	@Override
	protected void fillRow(SQLQuery query, SQLRow row) {
		super.fillRow(query,row);
		// Overwrites IBAN with joinGroupedCode's result from IBAN, ENTIDAD, SUCURSAL, DCONTROL and
		// NCUENTA.
		row.set("IBAN",joinGroupedCode(query,"IBAN","ENTIDAD","SUCURSAL","DCONTROL","NCUENTA"));
	}
}
