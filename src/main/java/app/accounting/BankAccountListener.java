/*
 * Holds the account value from the realization window's bank contact lookup. When that value is
 * non-null and the counterpart field is enabled, it also copies the value into the counterpart and
 * refreshes the window's lookups.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class BankAccountListener extends SimpleValueHolder
{
    final RealizationWindow owner;

    BankAccountListener(RealizationWindow w)
    {
        super();
        owner=w;
    }

    @Override public void setObject(Object value)
    {
        super.setObject(value);
        // The counterpart is enabled only while entry generation is selected, so otherwise the
        // account is just stored. Failures go to the window's error handler.
        if (value!=null&&owner.counterpart.isEnabled())
            try
            {
                owner.counterpart.setObject(value);
                owner.refreshLookups();
            }
            catch (Exception ex) { owner.handleError(ex); }
    }
}
