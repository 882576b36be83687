/*
 * Holds a ledger line's debit flag. On a real change it moves the current amount to the other
 * side.
 */
package app.accounting;

import lib.util.ObjectUtil;
import lib.util.SimpleValueHolder;

class DebitFlagField extends SimpleValueHolder {
	
	final LedgerEntryForm form;

	DebitFlagField(LedgerEntryForm enclosingForm) {
		super();
		this.form = enclosingForm;
	}
	
	@Override
	public void setObject(Object value) {
		// Reading the amount before storing the flag takes it from the old field. Writing it back
		// afterwards makes AmountField place it in the newly chosen field. An equal value changes
		// nothing.
		if (!ObjectUtil.areEqual(value, getObject())) {
			final Object value2 = form.amount.getObject();
			super.setObject(value);
			form.amount.setObject(value2);
		}
	}
}
