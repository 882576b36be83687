/*
 * Turns the raw SITUACION code stored in this holder into the text shown in the owner form's
 * situacionField. setObject first stores the value through super, then picks the label. Code "0"
 * also reads the owner's IMPAGADO and IMPAGASTO columns, and code "2" reads GRUPO.
 */
package app.accounting;

import java.awt.EventQueue;

class CobroStatusField extends lib.util.SimpleValueHolder {
    final CobrosForm owner;

    CobroStatusField(CobrosForm owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void setObject(Object value) {
        super.setObject(value);
        if (value == null)
            owner.situacionField.setText("");
        else if (value.equals("0")) {
            DataRow row = owner.getRecord();
            if (row.getValueByName("IMPAGADO") == null)
                owner.situacionField.setText("Pendiente");
            else if (row.getBooleanByName("IMPAGASTO"))
                owner.situacionField.setText("Impagado (gastos)");
            else
                owner.situacionField.setText("Impagado");
        }
        else if (value.equals("1"))
            owner.situacionField.setText("Remesado");
        else if (value.equals("2"))
            EventQueue.invokeLater(() -> {
                // This runs later on the event queue, after setObject has returned. A non-null
                // GRUPO shows Agrupado; otherwise the cobro shows as Pagado.
                int e = owner.getRecord().getValueByName("GRUPO") != null ? 1 : 0;
                owner.situacionField.setText(e != 0 ? "Agrupado" : "Pagado");
            });
        else if (value.equals("3"))
            owner.situacionField.setText("Impagado origen");
        else
            owner.situacionField.setText("?????????????????");
    }
}
