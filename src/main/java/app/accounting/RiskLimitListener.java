package app.accounting;

import lib.util.SimpleValueHolder;

/**
 * Stores the bank's risk limit and recalculates the form's available risk on each set.
 */
class RiskLimitListener extends SimpleValueHolder
{
 final RemittanceForm2 form;
 
 RiskLimitListener (RemittanceForm2 fr)
 {
  form = fr;
 }
 
 @Override
 public void setObject (Object value)
 {
  super.setObject (value);
  form.clickAccept();
 }
}
