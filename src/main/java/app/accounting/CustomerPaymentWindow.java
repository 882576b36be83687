package app.accounting;

/**
 * Realizacion de pagos a clientes.
 */
public class CustomerPaymentWindow extends BaseAction {

    /**
     * Configuracion de la empresa.
     */
    CompanySettings parentForm;
        
    /**
     * Dialogo de realizacion de pagos.
     */
    CollectionDialog paymentsPanel;
                  
    /**
     * Vincular esta clase a la ventana principal.
     */
    public CustomerPaymentWindow (ApplicationWindow frame, CompanySettings parent) {
        super (frame, "Realización de pagos a clientes");
        parentForm = parent;
                
        // The dialog is given this window when it is created, so it can reach the company
        // configuration.
        paymentsPanel = new CollectionDialog (this);
    }
                        
} // class CustomerPaymentWindow
