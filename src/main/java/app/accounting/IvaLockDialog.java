/*
 * Holds the lock start and end dates and the company settings for VAT locking, then passes itself
 * to VatLockDialog.
 */
package app.accounting;

/**
 * Diálogo para el bloqueo de IVA.
 */
public class IvaLockDialog extends BaseAction {

    DateField lockStart = new DateField();
    DateField lockEnd = new DateField();
    CompanySettings session;

    public IvaLockDialog(ApplicationWindow parent, CompanySettings session) {
        super(parent, "Bloqueo de IVA");
        this.session = session;
        new VatLockDialog(this);
    }
}
