/*
 * Shows a management type code as text in the collection window's display field: null shows Caja,
 * B Banco, R Cobrador, A Reembolso, and any other code question marks.
 */
package app.accounting;

class ManagementTypeLabel extends ValidatedTextField
{
    final CollectionWindow owner;

    ManagementTypeLabel(CollectionWindow w,int cols)
    {
        super(cols);
        owner=w;
    }

    @Override public void setObject(Object value)
    {
            if (value==null) owner.managementTypeDisplay.setText("Caja");
        else if (value.equals("B")) owner.managementTypeDisplay.setText("Banco");
        else if (value.equals("R")) owner.managementTypeDisplay.setText("Cobrador");
        else if (value.equals("A")) owner.managementTypeDisplay.setText("Reembolso");
        else owner.managementTypeDisplay.setText("?????????");
    }
}
