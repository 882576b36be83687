package app.accounting;

/**
 * Realizar amortizaciones.
 */
public class AmortizationRunWindow extends BaseAction {

    /**
     * The field value is sent to AMORTIZ_REALIZAR to decide whether journal entries are created.
     */
    ObjectCheckBox runButton = new ObjectCheckBox ("Generar asientos de amortización");
    
    /**
     * Vincular esta clase a la ventana principal.
     */
    public AmortizationRunWindow (ApplicationWindow frame) {
        super (frame, "Realizar amortización");
        new AmortizationConfirmDialog (this);
    }

} // class AmortizationRunWindow
