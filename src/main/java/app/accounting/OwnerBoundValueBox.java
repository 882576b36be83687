package app.accounting;

/**
 * Value field that shows zero for a missing value.
 */
class OwnerBoundValueBox extends lib.util.SimpleValueHolder {

	// ----
	// Atributos:

	final AccountForm owner;



	// ----
	// Constructor:

	OwnerBoundValueBox(AccountForm owner) {
		super();
		this.owner = owner;
	}


	// Un valor nulo se muestra como cero
	@Override
	public void setObject(Object o) {
		// Null becomes DecimalConstants.zero before the value is stored.
		Object c = (o == null)? DecimalConstants.zero: o;
		super.setObject(c);
	}
}
