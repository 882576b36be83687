package app.accounting;

/* CreditorAccount:
 *
 * Crea una instrucción para leer los acreedores de la empresa.
 */
public class CreditorAccount extends SupplierRecord {
	/**
	 * Reads the ACREEDORES table with the behaviour of SupplierRecord.
	 */
	public CreditorAccount() { super("ACREEDORES"); }
}
