/*
 * Shows a talonario type code as readable text: C becomes Cheque and P becomes Pagaré. Null shows
 * empty and any other code shows question marks; super.setObject is never called.
 */
package app.accounting;

class CobroTipoLabel extends ValidatedTextField {
    final CobrosForm owner;

    CobroTipoLabel(CobrosForm owner, int length) {
        super(length);
        this.owner = owner;
    }

    @Override
    public void setObject(Object value) {
        if (value == null)
            setText("");
        else if (value.equals("C"))
            setText("Cheque");
        else if (value.equals("P"))
            setText("Pagaré");
        else
            setText("??????");
    }
}
