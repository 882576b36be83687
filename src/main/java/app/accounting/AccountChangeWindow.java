package app.accounting;

/**
 * Permite cambiar el código de una cuenta de movimiento.
 */
public class AccountChangeWindow extends BaseAction
{
    public AccountChangeWindow(ApplicationWindow window,CompanySettings session)
    {
        super(window,"Cambio de cuenta de movimiento");
        new AccountMoveDialog(this,session.getMovementLevel());
    }
}
