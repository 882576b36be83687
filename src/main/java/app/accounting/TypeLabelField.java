/*
 * Provides a read-only text field that shows a management type code as its label. Null shows
 * "Caja", "B", "R" and "A" show their names, and any other value shows question marks.
 */
package app.accounting;

@SuppressWarnings("serial")
class TypeLabelField extends ValidatedTextField {
	final CobroFilterDialog owner;
	 TypeLabelField (CobroFilterDialog parent, int size) {
		super(size);
		owner = parent;
	}
	public @Override void setObject (Object value)
	{
		// The text is written through the owner's managementTypeLabel, which CobroFilterDialog
		// sets to this same instance.
		if (value == null)			         owner.managementTypeLabel.setText("Caja");
		else if (value.equals("B")) {
			 owner.managementTypeLabel.setText("Banco");
		}
		else if (value.equals("R")) {
			 owner.managementTypeLabel.setText("Cobrador");
		}
		else if (value.equals("A")) {
			 owner.managementTypeLabel.setText("Reembolso");
		}
		else {
			 owner.managementTypeLabel.setText("?????????");
		}
	}
}
