package app.accounting;

/**
 * Decimal field that shows zero for a missing value.
 */
class OwnerBoundValueHolder extends DecimalField {

	// ----
	// Atributos:

	final AccountForm owner;



	// ----
	// Constructor:

	OwnerBoundValueHolder(AccountForm owner, int d, int n)
	{
		super(d, n);
		this.owner = owner;
	}



	// ----
	// Parte no visual:

	// Un valor nulo se muestra como cero
	@Override
	public void setObject(Object o) {
		// Null becomes DecimalConstants.zero, so an empty value is shown as zero.
		Object v = (o == null)? DecimalConstants.zero: o;
		super.setObject(v);
	}
}
