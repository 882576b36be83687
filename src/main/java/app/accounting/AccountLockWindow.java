package app.accounting;

/**
 * Permite marcar los asientos como «bloqueados».
 *
 * <p>El bloqueo puede anularse en la misma pantalla.</p>
 */
public class AccountLockWindow extends BaseAction {

    /**
     * The dialog for this window binds these two fields to FECHAANT and FECHA.
     */
    DateField previousDateField = new DateField();
    DateField newDateField = new DateField();

    CompanySettings parentForm;
        
    /**
     * Vincular esta clase a la ventana principal.
     */
    public AccountLockWindow (ApplicationWindow frame, CompanySettings parent) {
        super (frame, "Bloqueo de asientos");
        parentForm = parent;
        
        new AccountLockDialog (this);
    }
        
} // class AccountLockWindow
