/*
 * Value holder that stores a selected contact and also pushes it into the owning payment order
 * panel's counterpart field, then refreshes that panel's lookups.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class ContactSelectionHandler extends SimpleValueHolder {

    final PaymentOrderPanel owner;

    ContactSelectionHandler(PaymentOrderPanel ordenesPago) {
        super();
        owner = ordenesPago;
    }

    @Override
    public void setObject(Object contact) {
        super.setObject(contact);
        // A null selection is only stored. Failures while copying are reported through the panel
        // and are not thrown.
        if (contact != null) {
            try {
                owner.counterpart.setObject(contact);
                owner.refreshLookups();
            } catch (Exception exception) {
                owner.handleError(exception);
            }
        }
    }
}
