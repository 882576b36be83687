/*
 * A value holder that stores each value set into it and then has the dialog recompute the
 * available risk.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class CurrentRiskListener extends SimpleValueHolder
{
 final RemittanceRealizationDialog form;
 
 CurrentRiskListener (RemittanceRealizationDialog or)
 {
  form = or;
 }
 
 @Override
 public void setObject (Object value)
 {
  super.setObject (value);
  form.clickAccept();
 }
}
