package app.accounting;

/**
 * Value field that shows zero for a missing value.
 */
class OwnerBoundValueBox extends lib.util.ValueField {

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
	public void setValue(Object o) {
		// Null becomes AccountConstants.zero before the value is stored.
		Object c = (o == null)? AccountConstants.zero: o;
		super.setValue(c);
	}
}
