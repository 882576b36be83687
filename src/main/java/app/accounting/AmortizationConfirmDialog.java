package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Confirmar la realizacion de la amortizacion del ejercicio actual.
 */
class AmortizationConfirmDialog extends ActionFrame {

    final AmortizationRunWindow owner;

    AmortizationConfirmDialog (final AmortizationRunWindow qq) {
        super (qq);
        owner = qq;

        getRecord().setColumn ("ASIENTO", qq.runButton);
        // Generating journal entries is checked by default.
        setDefaultValue (qq.runButton, Boolean.TRUE);

        GridFormPanel detailPanel = new GridFormPanel();
        detailPanel.setBorder (new EmptyBorder (5,5,5,5));
        detailPanel.addComponentRow (qq.runButton);
        detailPanel.addVerticalSpace (2);
        detailPanel.addLabelRow ("Pulse");
        detailPanel.addIcon (IconRegistry.acceptIcon);
        detailPanel.addLabel ("para realizar la amortización del ejercicio actual.");

        getContentPane().add (detailPanel);
    }

    /**
     * Realiza la amortizacion una vez confirmado por el usuario. La
     * ejecucion se delega a la tarea de amortizacion.
     */
    @Override
    public void execute () {
        dismiss();
        new AmortizationTask (owner);
    }
    
} // class AmortizationConfirmDialog
