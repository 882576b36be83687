/*
 * Presents one amount over two form fields, debe and haber, and picks the field by the form's
 * debit flag. Writing sends the value to the matching field, enables it, and clears and disables
 * the other. Reading returns that field's value. The holder never calls super.setObject, so the
 * amount lives only in the debe or haber field.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class AmountField extends SimpleValueHolder {
	
	final LedgerEntryForm form;
	
	AmountField(LedgerEntryForm enclosingForm) {
		super();
		this.form = enclosingForm;
	}
	
	@Override
	public void setObject(Object value) {
		final Boolean isDebit = (Boolean)form.debitFlag.getObject();
		// A null flag means no side is chosen, so both fields are emptied and locked and getObject
		// returns null whatever they held.
		if (isDebit == null) {
			form.debe.setObject(null);
			form.debe.setEnabled(false);
			form.haber.setObject(null);
			form.haber.setEnabled(false);
		} else if (isDebit) {
			form.debe.setObject(value);
			form.debe.setEnabled(true);
			form.haber.setObject(null);
			form.haber.setEnabled(false);
		} else {
			form.haber.setObject(value);
			form.haber.setEnabled(true);
			form.debe.setObject(null);
			form.debe.setEnabled(false);
		}
	}

	@Override
	public Object getObject() {
		final Boolean isDebit = (Boolean)form.debitFlag.getObject();
		if (isDebit == null) {
			return null;
		} else {
			return isDebit? form.debe.getObject() : form.haber.getObject();
		}
	}

}
