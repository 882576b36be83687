/*
 * A text field that displays a management type code as its label: null shows Caja, B shows Banco,
 * R shows Cobrador, A shows Reembolso, and any other value shows question marks. It writes the
 * text through the owning GroupPanel's managementType reference, which points to this same field
 * once initFields has assigned it.
 */
package app.accounting;

class ManagementTypeField extends ValidatedTextField {
    final GroupPanel owner;

    ManagementTypeField(GroupPanel panel, int columns) {
        super(columns);
        this.owner = panel;
    }

    // Shows the label of the management type instead of its code.
    @Override
    public void setObject(Object value) {
        if (value == null) {
            this.owner.managementType.setText("Caja");
        } else if (value.equals("B")) {
            this.owner.managementType.setText("Banco");
        } else if (value.equals("R")) {
            this.owner.managementType.setText("Cobrador");
        } else if (value.equals("A")) {
            this.owner.managementType.setText("Reembolso");
        } else {
            this.owner.managementType.setText("?????????");
        }

    }
}
