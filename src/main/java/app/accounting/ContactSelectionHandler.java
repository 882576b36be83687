package app.accounting;

import lib.util.ValueHolder;

/**
 * Value holder for the selected bank contact that mirrors each non-null selection into the owner's
 * counterpart field.
 */
class ContactSelectionHandler extends ValueHolder {

    final PaymentOrderPanel owner;

    ContactSelectionHandler(PaymentOrderPanel ordenesPago) {
        super();
        owner = ordenesPago;
    }

    @Override
    public void onSelect(Object contact) {
        super.onSelect(contact);
        // A null selection leaves the counterpart untouched rather than clearing it.
        if (contact != null) {
            try {
                owner.counterpart.setObject(contact);
                owner.reconnect();
            } catch (Exception exception) {
                owner.handleError(exception);
            }
        }
    }
}
