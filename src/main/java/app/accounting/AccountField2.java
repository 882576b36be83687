package app.accounting;

import lib.util.ValueHolder;

/**
 * Holder whose value is copied into the counterpart when it is editable.
 */
class AccountField2 extends ValueHolder
{
    final RealizationWindow owner;

    AccountField2(RealizationWindow w)
    {
        super();
        owner=w;
    }

    @Override public void setValue(Object value)
    {
        super.setValue(value);
        // Null values and a disabled counterpart leave it unchanged.
        if (value!=null&&owner.counterpart.isEnabled())
            try
            {
                owner.counterpart.setObject(value);
                owner.reconnect();
            }
            catch (Exception ex) { owner.handleError(ex); }
    }
}
