/*
 * Reacts to Enter in the debe and haber fields. With no amount, it moves focus to the other field
 * and flips the side. Otherwise a zero amount is replaced by the figure that balances the entry,
 * and a negative one becomes positive on the other side. Focus then moves on.
 */
package app.accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

class EntryKeyListener extends KeyAdapter {
	
	final LedgerEntryForm form;
	    
	EntryKeyListener(LedgerEntryForm enclosingForm) {
		super();
		this.form = enclosingForm;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// An Enter already consumed by another listener is left alone.
		if (event.getKeyCode() != KeyEvent.VK_ENTER || event.isConsumed())
			return;
		final BigDecimal value = (BigDecimal)form.amount.getObject();
		final boolean isDebit = (Boolean)form.debitFlag.getObject();
		if (value == null) {
			SwingStyle.requestFocusSafely(isDebit? form.haber : form.debe);
			form.debitFlag.setObject(!isDebit);
		} else {
			if (value.signum() == 0) {
				form.recalcBalance();
			} else if (value.signum() < 0) {
				// The flag is flipped before the amount is set, because the flip itself moves -30
				// to the other field and the next line overwrites it with 30.
				form.debitFlag.setObject(!isDebit);
				form.amount.setObject(value.negate());
			}
			form.haber.transferFocus();
		}
	}

}
