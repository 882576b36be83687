/*
 * Holds an account's current balance and mirrors each new value into the form's balance label, as
 * formatted text or a blank.
 */
package app.accounting;

import java.math.BigDecimal;

import lib.util.NumberText;
import lib.util.SimpleValueHolder;

class BalanceField extends SimpleValueHolder {
	
	final LedgerEntryForm form;
	
	BalanceField(LedgerEntryForm enclosingForm) {
		super();
		this.form = enclosingForm;
	}
	
	@Override
	public void setObject(Object value) {
		super.setObject(value);
		final BigDecimal balanceValue = (BigDecimal)value;
		if (balanceValue == null) {
			// The blank is a single space, the same as the label's initial text.
			form.balanceLabel.setText(" ");
		} else {
			form.balanceLabel.setText("Saldo actual: " + " " + NumberText.format(balanceValue));
		}
	}

}
